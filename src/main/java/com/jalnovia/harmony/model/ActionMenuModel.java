/*
 * Collects every field in the nested Builder, which passes itself to the private constructor;
 * after build only visibility and order can change. Equality and hashing use the same two fields,
 * so a model whose order or visibility was edited still matches its stored copy in lists, sets and
 * maps.
 */
package com.jalnovia.harmony.model;

/**
 * One row of the action-menu table. Two models are equal when id and type match, so a stored
 * entry is found again whatever order and visibility the user gave it.
 */
public class ActionMenuModel {

    private String id;
    private String name;
    private String type;
    private String action;
    private String data;
    private boolean visible;
    /**
     * Menu position. The settings code numbers rows from 1, but nothing here checks the range.
     */
    private int order;
    private String category;

    private ActionMenuModel(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.type = builder.type;
        this.action = builder.action;
        this.data = builder.data;
        this.visible = builder.visible;
        this.order = builder.order;
        this.category = builder.category;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getData() {
        return data;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getCategory() {
        return category;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActionMenuModel that = (ActionMenuModel) o;
        // Comparison is null-safe: two models with null ids and the same type are equal. Name,
        // action, data, visibility, order and category are ignored, so models that differ only in
        // those fields compare equal.
        return (id != null ? id.equals(that.id) : that.id == null)
                && (type != null ? type.equals(that.type) : that.type == null);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal models hash alike. For example, a
        // null id and a null type give 0.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    /**
     * Fields left unset stay null, false or 0. Because visible defaults to false, an entry is
     * hidden unless setVisible(true) is called.
     */
    public static class Builder {
        private String id;
        private String name;
        private String type;
        private String action;
        private String data;
        private boolean visible;
        private int order;
        private String category;

        public Builder() {
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public Builder setOrder(int order) {
            this.order = order;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * Each call makes a new model from the builder's current values, so one builder can
         * produce several models.
         */
        public ActionMenuModel build() {
            return new ActionMenuModel(this);
        }
    }
}

/*
 * Describes a hub scene assembled through the nested Builder. After build every field but the
 * state is fixed. The state can be replaced with setState, or changed through the reference that
 * getState hands out.
 */
package com.jalnovia.harmony.model;

/**
 * A hub scene of one endpoint type (e.g. "lamp" or "covering"); its state may be null until one
 * is attached.
 */
public class Scene {

    /**
     * Scene does not override equals or hashCode, so two scenes with the same id are distinct
     * objects in collections; compare getId() to match them.
     */
    private String id;
    private String name;
    private String image;
    private String endpointType;
    private SceneState state;

    private Scene(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.image = builder.image;
        this.endpointType = builder.endpointType;
        this.state = builder.state;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getEndpointType() {
        return endpointType;
    }

    /**
     * Returns the live state object, not a copy, so callers can toggle it in place.
     */
    public SceneState getState() {
        return state;
    }

    public void setState(SceneState state) {
        this.state = state;
    }

    public static class Builder {
        private String id;
        private String name;
        private String image;
        private String endpointType;
        private SceneState state;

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

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setEndpointType(String endpointType) {
            this.endpointType = endpointType;
            return this;
        }

        /**
         * The builder keeps the reference it is given, so the built scene shares that same
         * SceneState object.
         */
        public Builder setState(SceneState state) {
            this.state = state;
            return this;
        }

        /**
         * Each call creates a fresh Scene from the builder's current values. A builder with
         * nothing set yields a scene whose fields are all null.
         */
        public Scene build() {
            return new Scene(this);
        }
    }
}

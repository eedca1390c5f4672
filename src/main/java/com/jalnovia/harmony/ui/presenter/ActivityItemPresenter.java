/*
 * Binds items of a Leanback grid into tiles inflated from home_grid_item, each showing a title
 * plus either an image loaded through Picasso or a large text with an optional description line.
 * onCreateViewHolder inflates the tile and stores the parent's context in a static field.
 * onBindViewHolder reads that field for resources and Picasso, so binding depends on a holder
 * having been created first. onBindViewHolder picks the content by the item's class: activities,
 * endpoints keyed on their type string (lamp, plug, covering, lock, thermostat, sensor), and any
 * other item treated as a settings entry. Each branch sets the visibility of the image, main text
 * and description itself, because a holder is reused for different items.
 */
package com.jalnovia.harmony.ui.presenter;

import android.content.Context;
import android.net.Uri;
import android.support.v17.leanback.widget.Presenter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.model.CoveringState;
import com.jalnovia.harmony.model.Endpoint;
import com.jalnovia.harmony.model.HarmonyActivity;
import com.jalnovia.harmony.model.LampState;
import com.jalnovia.harmony.model.PlugState;
import com.jalnovia.harmony.model.SensorState;
import com.jalnovia.harmony.model.SettingsItem;
import com.jalnovia.harmony.model.ThermostatState;
import com.jalnovia.harmony.utils.Utils;
import com.squareup.picasso.Picasso;

public class ActivityItemPresenter extends Presenter {
    /**
     * Shared by every instance and overwritten on each onCreateViewHolder call, so every later
     * bind uses the context of the last parent a holder was created for.
     */
    private static Context mContext;
    private static final String TAG = "ActivityItemPresenter";

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        Log.d(TAG, "onCreateViewHolder");

        mContext = viewGroup.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.home_grid_item, viewGroup, false);

        // The tile itself takes focus, also in touch mode, so D-pad navigation in the grid lands
        // on the whole tile.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object o) {
        String title;
        Uri urlIcon;
        int iconResErrorId, padding;
        // The holder is the private ViewHolder built in onCreateViewHolder, so this cast holds for
        // every view this presenter created.
        ViewHolder holder = (ViewHolder)viewHolder;

        // Activities get the blue background, no image padding and only the image shown; the
        // fallback icon comes from the activity type resolved with the stored context.
        if (HarmonyActivity.class.isInstance(o)) {
            HarmonyActivity data = (HarmonyActivity)o;

            title = data.getName();
            // Used as the Picasso error drawable, so a failing image still shows the activity's
            // type icon.
            iconResErrorId = data.getActivityType(mContext).getActivityIconResource();
            holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.logi_blue));
            holder.ivMainImage.setPadding(0, 0, 0, 0);

            // These three flags together select the fixed power_off_activity drawable instead of
            // the activity's own image or type icon.
            if (data.isStart() && data.isEnd() && data.isTurnOn()) {
                urlIcon = Utils.resourceToUri(mContext, R.drawable.power_off_activity);
            } else {
                // An empty image string shows the activity type's icon; Picasso uses the error
                // drawable only for an image that fails to load.
                urlIcon = TextUtils.isEmpty(data.getImage())?
                        Utils.resourceToUri(mContext, iconResErrorId): Uri.parse(data.getImage());
            }

            holder.ivMainImage.setVisibility(View.VISIBLE);
            holder.tvMainText.setVisibility(View.GONE);
            holder.tvDescription.setVisibility(View.GONE);

            // Picasso loads asynchronously into the reused ImageView; a failed load shows
            // iconResErrorId.
            Picasso.with(mContext)
                    .load(urlIcon)
                    .error(iconResErrorId)
                    .into(holder.ivMainImage);
        } else if (Endpoint.class.isInstance(o)) {
            // Endpoints are dispatched on getType(). Each known type chooses between an icon
            // (image visible) and the text OFF (main text visible), and the 'groups' category
            // swaps in group drawables where the branch has one. Every endpoint shares
            // activity_custom as its Picasso error drawable.
            Endpoint device = (Endpoint)o;
            title = device.getName();
            iconResErrorId = R.drawable.activity_custom;

            if ("lamp".equals(device.getType())) {
                // Casting a null state succeeds, so the null check on the next line guards the
                // status read.
                LampState lampState = (LampState)device.getState();

                // A missing state or any status other than 0 shows as unavailable: groups still
                // get the group-off icon, and single lamps show OFF as text. Only status 0 reaches
                // the on/off checks below.
                if (device.getState() == null || lampState.getStatus() != 0) {
                    holder.tvDescription.setVisibility(View.GONE);

                    if ("groups".equals(device.getCategory())) {
                        holder.ivMainImage.setVisibility(View.VISIBLE);
                        holder.tvMainText.setVisibility(View.GONE);
                        urlIcon = Utils.resourceToUri(mContext, R.drawable.light_group_off);
                        Picasso.with(mContext)
                                .load(urlIcon)
                                .error(iconResErrorId)
                                .into(holder.ivMainImage);
                    } else {
                        holder.ivMainImage.setVisibility(View.GONE);
                        holder.tvMainText.setVisibility(View.VISIBLE);
                        holder.tvMainText.setText("OFF");
                    }
                } else if (!lampState.isOn()) {
                    holder.ivMainImage.setVisibility(View.VISIBLE);
                    holder.tvMainText.setVisibility(View.GONE);
                    holder.tvDescription.setVisibility(View.GONE);

                    urlIcon = "groups".equals(device.getCategory()) ?
                            Utils.resourceToUri(mContext, R.drawable.light_group_off) :
                            Utils.resourceToUri(mContext, R.drawable.light_single_off);

                    Picasso.with(mContext)
                            .load(urlIcon)
                            .error(iconResErrorId)
                            .into(holder.ivMainImage);
                } else {
                    // Status 0 and on: the lit icon, group or single by category.
                    holder.ivMainImage.setVisibility(View.VISIBLE);
                    holder.tvMainText.setVisibility(View.GONE);
                    holder.tvDescription.setVisibility(View.GONE);

                    urlIcon = "groups".equals(device.getCategory()) ?
                            Utils.resourceToUri(mContext, R.drawable.light_group_on) :
                            Utils.resourceToUri(mContext, R.drawable.light_single_on);

                    Picasso.with(mContext)
                            .load(urlIcon)
                            .error(iconResErrorId)
                            .into(holder.ivMainImage);
                }
            } else if ("plug".equals(device.getType())) {
                // Here the null check comes before the status read; with status 0, isOn picks the
                // on or off plug icon.
                PlugState plugState = (PlugState)device.getState();

                if (plugState != null && plugState.getStatus() == 0) {
                    if (plugState.isOn()) {
                        holder.ivMainImage.setVisibility(View.VISIBLE);
                        holder.tvMainText.setVisibility(View.GONE);
                        holder.tvDescription.setVisibility(View.GONE);
                        urlIcon = Utils.resourceToUri(mContext, R.drawable.plug_single_on);
                        Picasso.with(mContext)
                                .load(urlIcon)
                                .error(iconResErrorId)
                                .into(holder.ivMainImage);
                    } else {
                        holder.ivMainImage.setVisibility(View.VISIBLE);
                        holder.tvMainText.setVisibility(View.GONE);
                        holder.tvDescription.setVisibility(View.GONE);

                        urlIcon = Utils.resourceToUri(mContext, R.drawable.plug_single_off);

                        Picasso.with(mContext)
                                .load(urlIcon)
                                .error(iconResErrorId)
                                .into(holder.ivMainImage);
                    }
                } else {
                    // Missing state or non-zero status: groups reuse plug_single_off as their
                    // icon, and other plugs show OFF as text.
                    holder.tvDescription.setVisibility(View.GONE);

                    if ("groups".equals(device.getCategory())) {
                        holder.ivMainImage.setVisibility(View.VISIBLE);
                        holder.tvMainText.setVisibility(View.GONE);
                        urlIcon = Utils.resourceToUri(mContext, R.drawable.plug_single_off);
                        Picasso.with(mContext)
                                .load(urlIcon)
                                .error(iconResErrorId)
                                .into(holder.ivMainImage);
                    } else {
                        holder.ivMainImage.setVisibility(View.GONE);
                        holder.tvMainText.setVisibility(View.VISIBLE);
                        holder.tvMainText.setText("OFF");
                    }
                }
            } else if ("covering".equals(device.getType())) {
                CoveringState coveringState = (CoveringState)device.getState();

                // With status 0, isOpen picks open or closed blinds, group or single by category,
                // and the one Picasso call below loads whichever URI was chosen.
                if (coveringState != null && coveringState.getStatus() == 0) {
                    if (coveringState.isOpen()) {
                        holder.tvDescription.setVisibility(View.GONE);
                        holder.tvMainText.setVisibility(View.GONE);
                        holder.ivMainImage.setVisibility(View.VISIBLE);
                        urlIcon = "groups".equals(device.getCategory()) ?
                                Utils.resourceToUri(mContext, R.drawable.blinds_group_open) :
                                Utils.resourceToUri(mContext, R.drawable.blinds_single_open);
                    } else {
                        holder.tvDescription.setVisibility(View.GONE);
                        holder.tvMainText.setVisibility(View.GONE);
                        holder.ivMainImage.setVisibility(View.VISIBLE);

                        urlIcon = "groups".equals(device.getCategory()) ?
                                Utils.resourceToUri(mContext, R.drawable.blinds_group_closed) :
                                Utils.resourceToUri(mContext, R.drawable.blinds_single_closed);
                    }

                    Picasso.with(mContext)
                            .load(urlIcon)
                            .error(iconResErrorId)
                            .into(holder.ivMainImage);
                } else {
                    // Without usable state, groups show the closed-blinds group icon and single
                    // coverings show OFF.
                    holder.tvDescription.setVisibility(View.GONE);

                    if ("groups".equals(device.getCategory())) {
                        holder.ivMainImage.setVisibility(View.VISIBLE);
                        holder.tvMainText.setVisibility(View.GONE);
                        urlIcon = Utils.resourceToUri(mContext, R.drawable.blinds_group_closed);
                        Picasso.with(mContext).load(urlIcon)
                                .error(iconResErrorId)
                                .into(holder.ivMainImage);
                    } else {
                        holder.ivMainImage.setVisibility(View.GONE);
                        holder.tvMainText.setVisibility(View.VISIBLE);
                        holder.tvMainText.setText("OFF");
                    }
                }
            } else if ("lock".equals(device.getType())) {
                // Locks always show OFF as text, whatever their state.
                holder.tvDescription.setVisibility(View.GONE);
                holder.tvMainText.setVisibility(View.VISIBLE);
                holder.ivMainImage.setVisibility(View.GONE);
                holder.tvMainText.setText("OFF");
            } else if ("thermostat".equals(device.getType())) {
                ThermostatState thermostatState = (ThermostatState)device.getState();

                // Thermostats always use the text view; the image is hidden in every case.
                holder.ivMainImage.setVisibility(View.GONE);
                holder.tvMainText.setVisibility(View.VISIBLE);

                // Any mode other than off shows the ambient temperature truncated to an int with a
                // degree sign, so 22.9 becomes 22°. A null mode counts as not off, because
                // equalsIgnoreCase(null) is false.
                if (thermostatState != null && !"off".equalsIgnoreCase(thermostatState.getMode())) {
                    holder.tvDescription.setVisibility(View.VISIBLE);
                    holder.tvMainText.setText(String.format("%s%s",
                            String.valueOf((int)thermostatState.getAmbientTemp()),
                            "\u00B0"));

                    String description = "";

                    // The description depends on the mode, compared case-insensitively. Heat with
                    // target 21.6 gives 'Heat to 21°', heat/cool with targets 20 and 24 gives
                    // 'Target 20° to 24°', and auto gives 'Auto'. Any other mode leaves the
                    // description empty, which hides it below while the temperature still shows.
                    if ("heat".equalsIgnoreCase(thermostatState.getMode())) {
                        description = "Heat to " + String.valueOf((int)thermostatState.getHeatTargetTemp()) + "\u00B0";
                    } else if ("cool".equalsIgnoreCase(thermostatState.getMode())) {
                        description = "Cool to " + String.valueOf((int)thermostatState.getCoolTargetTemp()) + "\u00B0";
                    } else if ("heat/cool".equalsIgnoreCase(thermostatState.getMode())) {
                        description = "Target " + String.valueOf((int)thermostatState.getHeatTargetTemp()) + "\u00B0" +
                                " to " + String.valueOf((int)thermostatState.getCoolTargetTemp()) + "\u00B0";
                    } else if ("auto".equalsIgnoreCase(thermostatState.getMode())) {
                        description = "Auto";
                    }

                    if (TextUtils.isEmpty(description)) {
                        holder.tvDescription.setVisibility(View.GONE);
                    } else {
                        holder.tvDescription.setVisibility(View.VISIBLE);
                        holder.tvDescription.setText(description);
                    }
                } else {
                    // A null state or the mode off shows OFF with no description.
                    holder.tvDescription.setVisibility(View.GONE);
                    holder.tvMainText.setText("OFF");
                }
            } else if ("sensor".equals(device.getType())) {
                SensorState sensorState = (SensorState)device.getState();

                // Sensors with status 0 show the sensor icon; a null state or any other status
                // shows OFF as text.
                if (sensorState != null && sensorState.getStatus() == 0) {
                    holder.tvDescription.setVisibility(View.GONE);
                    holder.tvMainText.setVisibility(View.GONE);
                    holder.ivMainImage.setVisibility(View.VISIBLE);

                    urlIcon = Utils.resourceToUri(mContext, R.drawable.sensor);
                    Picasso.with(mContext)
                            .load(urlIcon)
                            .error(iconResErrorId)
                            .into(holder.ivMainImage);
                } else {
                    holder.tvDescription.setVisibility(View.GONE);
                    holder.tvMainText.setVisibility(View.VISIBLE);
                    holder.ivMainImage.setVisibility(View.GONE);
                    holder.tvMainText.setText("OFF");
                }
            }

            // Runs after the type dispatch for every endpoint. An endpoint type that none of the
            // branches names only gets its title, background and padding set here, and the
            // visibility of the other views is left as it was.
            holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.logi_blue));
            holder.ivMainImage.setPadding(0, 0, 0, 0);
        } else {
            // Every item that is neither an activity nor an endpoint is cast to SettingsItem; an
            // item of any other class throws ClassCastException here.
            SettingsItem item = (SettingsItem)o;

            // The icon resource serves both as the image and as its own error fallback.
            iconResErrorId = item.getIconResId();
            urlIcon = Utils.resourceToUri(mContext, item.getIconResId());
            title = item.getTitle();
            holder.view.setBackgroundColor(
                    mContext.getResources().getColor(R.color.background_gradient_start));
            // Settings tiles use the gradient-start background and a 15dp inset around the icon.
            // Activities and endpoints reset the padding to 0, because the same holder may have
            // shown a settings item before.
            padding = (int)(Utils.convertDpToPixel(15, mContext));
            holder.ivMainImage.setPadding(padding, padding, padding, padding);

            Picasso.with(mContext)
                    .load(urlIcon)
                    .error(iconResErrorId)
                    .into(holder.ivMainImage);

            holder.ivMainImage.setVisibility(View.VISIBLE);
            holder.tvMainText.setVisibility(View.GONE);
            holder.tvDescription.setVisibility(View.GONE);
        }

        // Every branch assigns title, so the title text is replaced on each bind.
        holder.tvTitle.setText(title);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }

    /**
     * Caches the tile's subviews, looked up once per inflated view so that binding avoids repeated
     * findViewById calls.
     */
    private static class ViewHolder extends Presenter.ViewHolder {
        TextView tvTitle;
        ImageView ivMainImage;
        RelativeLayout rlMainContainer;
        TextView tvMainText;
        TextView tvDescription;

        public ViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView)itemView.findViewById(R.id.title);
            ivMainImage = (ImageView)itemView.findViewById(R.id.iv_main_image);
            tvMainText = (TextView)itemView.findViewById(R.id.tv_main_text);
            tvDescription = (TextView)itemView.findViewById(R.id.tv_description);
            rlMainContainer = (RelativeLayout)itemView.findViewById(R.id.rl_main_container);
        }
    }
}

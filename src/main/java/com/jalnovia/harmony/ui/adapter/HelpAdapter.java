/*
 * Supplies the help dialog's pager with three pages. Each page is inflated from help_page and
 * filled from the same index of three parallel resource arrays. The pager adds a page through
 * instantiateItem and removes it through destroyItem, using the page view itself as the key
 * object.
 */
package com.jalnovia.harmony.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.harmony.R;

/**
 * Pages of the help dialog: 0 device control, 1 TV shortcut, 2 activity names. Each page is an
 * image, a title and a short text; the pager itself handles the keys.
 */
public class HelpAdapter extends PagerAdapter {

    private static final int[] IMAGES = {
            R.drawable.activity_action_menu,
            R.drawable.discover_menu,
            R.drawable.activity_custom
    };

    private static final int[] TITLES = {
            R.string.help_device_control_title,
            R.string.help_tv_shortcut_title,
            R.string.help_activity_names_title
    };

    private static final int[] TEXTS = {
            R.string.help_device_control_text,
            R.string.help_tv_shortcut_text,
            R.string.help_activity_names_text
    };

    @Override
    public int getCount() {
        // The count comes from TITLES alone, so IMAGES and TEXTS must hold at least as many
        // entries. Otherwise instantiateItem throws ArrayIndexOutOfBoundsException at the extra
        // positions.
        return TITLES.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The check succeeds because instantiateItem returns the page view as its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.help_page, container, false);
        ((ImageView) page.findViewById(R.id.iv_help_image)).setImageResource(IMAGES[position]);
        ((TextView) page.findViewById(R.id.tv_help_title)).setText(TITLES[position]);
        ((TextView) page.findViewById(R.id.tv_help_text)).setText(TEXTS[position]);
        // The page was inflated without attaching it, so this is the one place it is added to the
        // container.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
}

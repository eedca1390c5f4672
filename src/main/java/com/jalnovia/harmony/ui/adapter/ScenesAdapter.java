/*
 * Binds a list of scenes into grid cells, each showing the scene name and a background image
 * loaded with Picasso, falling back to a placeholder. Each cell gets its own key listener. A key
 * press (ACTION_DOWN) stores its view in the shared prevView field, and a key release (ACTION_UP)
 * acts only when it lands on that same view. Enter or center selects the scene through
 * OnSceneSelected. Back goes to OnBackPressedListener. Left on a first-column cell moves focus to
 * an outside view. The three setters must be called before key events arrive, or those actions do
 * nothing.
 */
package com.jalnovia.harmony.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnovia.harmony.R;
import com.jalnovia.harmony.listeners.OnBackPressedListener;
import com.jalnovia.harmony.model.Scene;
import com.jalnovia.harmony.model.SceneState;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ScenesAdapter extends RecyclerView.Adapter<ScenesAdapter.ViewHolder> {

    private List<Scene> scenes;
    private OnSceneSelected onSceneSelected;
    /**
     * View that received the most recent ACTION_DOWN from any cell; shared by all cells and null
     * until the first key press.
     */
    private View prevView;
    private OnBackPressedListener listenerBackPressed;
    /**
     * Focus target outside the grid, used when DPAD_LEFT is released on a first-column cell.
     */
    private View nextLeftFocusView;

    public ScenesAdapter(List<Scene> scenes) {
        this.scenes = scenes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_scene, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Scene scene = scenes.get(position);
        holder.tvSceneName.setText(scene.getName());
        // A new listener is set on every bind so a recycled view always carries the position it
        // now shows.
        holder.ivSceneBg.setOnKeyListener(new OnKeyUpdate(position));
        // The last cell names itself as its right neighbour, so DPAD_RIGHT keeps focus there;
        // other cells use NO_ID and keep the default focus search.
        if (position == getItemCount() - 1) {
            holder.ivSceneBg.setNextFocusRightId(holder.ivSceneBg.getId());
        } else {
            holder.ivSceneBg.setNextFocusRightId(View.NO_ID);
        }
        // The grid is treated as three columns: positions 0, 3 and 6 give 0 for position % 3 and
        // are leftmost, so they keep focus on DPAD_LEFT and the key listener moves focus instead.
        if (position % 3 == 0) {
            holder.ivSceneBg.setNextFocusLeftId(holder.ivSceneBg.getId());
        } else {
            holder.ivSceneBg.setNextFocusLeftId(View.NO_ID);
        }
        // While no key press has been recorded, binding any cell except the first reports a null
        // selection; binding position 0 sends no callback.
        if (position != 0 && prevView == null && onSceneSelected != null) {
            onSceneSelected.onSceneSelected(null);
        }

        // A null or empty image string shows the placeholder directly; otherwise Picasso loads it
        // and shows the same placeholder on error.
        if (TextUtils.isEmpty(scene.getImage())) {
            holder.ivSceneBg.setImageResource(R.drawable.scenes_placeholder);
        } else {
            Picasso.with(holder.itemView.getContext())
                    .load(scene.getImage())
                    .error(R.drawable.scenes_placeholder)
                    .into(holder.ivSceneBg);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so they change if the list is reordered.
        return position;
    }

    @Override
    public int getItemCount() {
        return scenes == null ? 0 : scenes.size();
    }

    /**
     * Key handler for one cell, holding the adapter position captured when the cell was bound.
     */
    class OnKeyUpdate implements View.OnKeyListener {
        private int position;

        public OnKeyUpdate(int position) {
            this.position = position;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // A release counts only on the view that got the matching press; a release whose press
            // went to another cell is ignored.
            if (event.getAction() == KeyEvent.ACTION_UP && v.equals(prevView)) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listenerBackPressed != null)
                        listenerBackPressed.onBackPressed();
                } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    Scene scene = scenes.get(position);
                    SceneState state = scene.getState();
                    // A scene with no state gets one holding only its id, stored on the scene, so
                    // the selection callback never receives a scene whose state is null.
                    if (state == null) {
                        state = new SceneState.Builder().setId(scene.getId()).build();
                        scene.setState(state);
                    }
                    if (onSceneSelected != null)
                        onSceneSelected.onSceneSelected(scene);
                    v.playSoundEffect(SoundEffectConstants.CLICK);
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && position % 3 == 0) {
                    if (nextLeftFocusView != null) {
                        nextLeftFocusView.requestFocus();
                    }
                    v.playSoundEffect(SoundEffectConstants.NAVIGATION_LEFT);
                }
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                prevView = v;
            }
            // Returning false lets the view's default key handling, such as focus movement, still
            // run.
            return false;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvSceneName;
        ImageView ivSceneBg;

        public ViewHolder(View itemView) {
            super(itemView);
            tvSceneName = (TextView) itemView.findViewById(R.id.tv_scene_name);
            ivSceneBg = (ImageView) itemView.findViewById(R.id.iv_scene_bg);
        }
    }

    public interface OnSceneSelected {
        void onSceneSelected(Scene scene);
    }

    public void setListenerBackPressed(OnBackPressedListener listenerBackPressed) {
        this.listenerBackPressed = listenerBackPressed;
    }
    public void setOnSceneSelected(OnSceneSelected onSceneSelected) {
        this.onSceneSelected = onSceneSelected;
    }

    public void setNextLeftFocusView(View nextLeftFocusView) {
        this.nextLeftFocusView = nextLeftFocusView;
    }
}

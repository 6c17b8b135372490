/*
 * Feeds a RecyclerView with the installed apps from MainActivity.appList, followed by one trailing
 * "add game" cell. Tapping an app icon starts the app, and a long press marks it selected, which
 * animates the icon and shows a delete control. Selection is tracked in two places:
 * selectionActive and selectedPosition here, and a per-item flag in MainActivity set through
 * updateAppSelected. Each handler updates both, then calls notifyItemChanged so the rebind reads
 * the new flag.
 */
package com.sydefen.sydefen.activity.home;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.entity.AppInfo;
import com.sydefen.sydefen.util.ScreenUtils;

public class InstalledAppAdapter extends RecyclerView.Adapter {

    /**
     * Both cell types use the same AppViewHolder and layout; the type only decides how
     * onBindViewHolder fills the holder.
     */
    final int typeApp = 1;
    final int typeAddButton = 2;
    Drawable dotDrawable;

    public boolean selectionActive = false;
    /**
     * -1 means no app is selected; otherwise it holds the appList index of the last long-pressed
     * app.
     */
    public int selectedPosition = -1;


    MainActivity mainActivity;

    public InstalledAppAdapter(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        dotDrawable = mainActivity.getResources().getDrawable(R.drawable.icon_dot);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored because both cell types inflate the same layout.
        return new AppViewHolder(LayoutInflater.from(mainActivity).inflate(R.layout.item_installed_app, null));
    }

    public int getItemViewType(int position) {
        // For example, with 5 apps, positions 0 to 4 are apps and position 5 is the add button.
        if (position < mainActivity.appList.size()) {
            return typeApp;
        }
        return typeAddButton;
    }


    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);

        final AppViewHolder viewHolder = (AppViewHolder) holder;
        if (typeApp == type) {

            // The icon is set to 48dp on every bind because holders are reused across both cell
            // types.
            ViewGroup.LayoutParams layoutParams = viewHolder.iconView.getLayoutParams();
            layoutParams.width = ScreenUtils.dpToPx(mainActivity, 48);
            layoutParams.height = ScreenUtils.dpToPx(mainActivity, 48);
            viewHolder.iconView.setLayoutParams(layoutParams);
            final AppInfo app = mainActivity.appList.get(position);
            viewHolder.nameView.setText(app.getName());
            // Clears compound drawables and padding so a reused holder shows none next to the
            // name.
            viewHolder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            viewHolder.nameView.setCompoundDrawablePadding(0);
            viewHolder.iconView.setImageDrawable(app.getIcon());

            // The animation follows the AppInfo flag last stored by updateAppSelected, not
            // selectedPosition directly.
            if (app.isSelected()) {
                Animation iconAnim = AnimationUtils.loadAnimation(mainActivity, R.anim.icon_anim_left);
                viewHolder.iconContainer.startAnimation(iconAnim);
                viewHolder.deleteView.setVisibility(View.VISIBLE);
            } else {
                // Stops any animation still running on a recycled holder and hides its delete
                // control.
                viewHolder.iconContainer.clearAnimation();
                viewHolder.deleteView.setVisibility(View.GONE);
            }
            // The listener captures the app and position from this bind and passes both to
            // deleteApp.
            viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mainActivity.deleteApp(app, position);
                }
            });

            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the app that is currently long-pressed does nothing, so the user can
                    // reach its delete control without launching it.
                    if (selectionActive && selectedPosition == position) {
                        return;
                    }
                    // Tapping a different app first ends the current selection in both places and
                    // rebinds that cell to stop its animation.
                    if (selectionActive && selectedPosition != -1) {
                        selectionActive = false;
                        mainActivity.updateAppSelected(selectedPosition, false);
                        InstalledAppAdapter.this.notifyItemChanged(selectedPosition);
                        selectedPosition = -1;
                    }
                    mainActivity.startApp(app);
                    // Also clears the selected flag of the app just launched.
                    mainActivity.updateAppSelected(position, false);

                }
            });
            viewHolder.iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // Moves the selection. For example, a long press on 2 while 0 is selected
                    // clears and rebinds 0, then records and rebinds 2.
                    if (InstalledAppAdapter.this.selectedPosition != -1 && InstalledAppAdapter.this.selectedPosition != position) {
                        mainActivity.updateAppSelected(selectedPosition, false);
                        InstalledAppAdapter.this.notifyItemChanged(selectedPosition);
                    }
                    InstalledAppAdapter.this.selectionActive = true;
                    InstalledAppAdapter.this.selectedPosition = position;
                    mainActivity.updateAppSelected(position, true);
                    notifyItemChanged(position);
                    // Returning true consumes the long press, so the icon's click listener does
                    // not also fire.
                    return true;
                }
            });
        } else {

            ViewGroup.LayoutParams layoutParams = viewHolder.iconView.getLayoutParams();
            layoutParams.width = ScreenUtils.dpToPx(mainActivity, 48);
            layoutParams.height = ScreenUtils.dpToPx(mainActivity, 48);
            viewHolder.iconView.setLayoutParams(layoutParams);
            viewHolder.iconView.setImageDrawable(mainActivity.getResources().getDrawable(R.drawable.icon_btn_install_add));
            viewHolder.nameView.setText("添加游戏");
            viewHolder.iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the add cell ends any active selection the same way an app tap does,
                    // then asks MainActivity to add a game.
                    if (selectionActive && selectedPosition != -1) {
                        selectionActive = false;
                        mainActivity.updateAppSelected(selectedPosition, false);
                        InstalledAppAdapter.this.notifyItemChanged(selectedPosition);
                        selectedPosition = -1;
                    }
                    mainActivity.addGame();
                }
            });
            // A recycled holder may still carry an app's long-click listener, and removing it
            // stops the add cell from starting a selection.
            viewHolder.iconView.setOnLongClickListener(null);
        }
    }


    @Override
    public int getItemCount() {
        // The extra 1 is the add-game cell, so an empty appList still shows that one cell.
        return mainActivity.appList.size() + 1;
    }

    /**
     * Caches the four child views once per inflation so binds skip the lookups.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {

        View deleteView;
        ImageView iconView;
        TextView nameView;
        FrameLayout iconContainer;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_icon);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            deleteView = itemView.findViewById(R.id.v_btn_del);
            iconContainer = (FrameLayout) itemView.findViewById(R.id.fl_icon);
        }
    }


}

/*
 * getView makes a RowHolder for a new row and, for a recycled one, fetches it from the keyed tag,
 * then rebinds it to the current item. bind resets every view it touches, icon, texts and
 * checkbox, so nothing from the item a row showed before leaks into it. The checkbox state is read
 * from AppPreferences on each bind, so the list stays in step with the stored settings only when
 * rebound.
 */
package common.app.core.mobile.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import common.app.core.mobile.adapter.model.MenuItem;
import util.StringUtils;

/**
 * Rows of icon, title and subtitle, built in code. Each row view's tag is its MenuItem. The
 * wifi-only and parental-control settings also show their stored on/off state, which is why the
 * screens call notifyDataSetChanged after toggling them.
 */
public class MenuAdapter extends BaseAdapter {

    private final Context context;
    private final List<MenuItem> items;

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem has no such guard, but with a count of 0 it is
        // never asked for.
        return items == null ? 0 : items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowHolder holder;
        if (convertView == null) {
            holder = new RowHolder(context);
            convertView = holder.row;
        } else {
            // Every row this adapter creates stores its holder under this key, so recycled rows
            // always have one.
            holder = (RowHolder) convertView.getTag(R.id.content);
        }
        MenuItem item = getItem(position);
        // Overwritten on every bind so a recycled row never carries the previous item to a click
        // handler.
        convertView.setTag(item);
        holder.bind(context, item);
        return convertView;
    }

    /**
     * Truncates toward zero: 12dp at density 1.5 is 18px, and 32dp at density 1.33 is 42.56,
     * giving 42px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Views of one row. It is kept under the R.id.content key, since the plain tag holds the item.
     */
    private static class RowHolder {
        final LinearLayout row;
        final ImageView icon;
        final TextView title;
        final TextView subtitle;
        final CheckBox state;

        RowHolder(Context context) {
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = dp(context, 12);
            row.setPadding(padding, padding, padding, padding);
            // AbsListView.LayoutParams because the row is a direct child of the list view.
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            icon = new ImageView(context);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A 32dp square, separated from the texts by the same gap as the row padding.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(context, 32), dp(context, 32));
            iconParams.rightMargin = padding;
            row.addView(icon, iconParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            subtitle = new TextView(context);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(title);
            texts.addView(subtitle);
            // Zero width with weight 1 gives the texts whatever is left between icon and checkbox,
            // and long lines are cut with an ellipsis.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Shows state only; the list's item click does the toggling.
            state = new CheckBox(context);
            state.setClickable(false);
            state.setFocusable(false);
            row.addView(state);

            row.setTag(R.id.content, this);
        }

        void bind(Context context, MenuItem item) {
            // Cancels any load still pending for a recycled row, so an earlier image cannot land
            // on the new item.
            Glide.with(context).clear(icon);
            // A smart service with an image URL loads it; otherwise the resource icon; otherwise
            // the icon is emptied so the old image goes.
            if (item.type == 3 && !StringUtils.isEmpty(item.imageUrl)) {
                Glide.with(context).load(item.imageUrl).into(icon);
            } else if (item.iconRes != 0) {
                icon.setImageResource(item.iconRes);
            } else {
                icon.setImageDrawable(null);
            }

            if (item.titleRes != 0) {
                title.setText(item.titleRes);
            } else {
                title.setText(StringUtils.nullToEmpty(item.serviceName));
            }
            // Hidden when empty, e.g. a smart service whose serviceName is null.
            title.setVisibility(TextUtils.isEmpty(title.getText()) ? View.GONE : View.VISIBLE);

            subtitle.setText(StringUtils.nullToEmpty(item.subtitle));
            subtitle.setVisibility(StringUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);

            AppPreferences preferences = AppPreferences.getInstance(context);
            // The two settings are recognised by their title resource, and only among type 2 rows;
            // every other row hides the checkbox so a recycled row shows no stale state.
            if (item.type == 2 && item.titleRes == R.string.wifi_only_text) {
                state.setChecked(preferences.getBoolean(AppPreferences.KEY_WIFI_ONLY, false));
                state.setVisibility(View.VISIBLE);
            } else if (item.type == 2 && item.titleRes == R.string.mytv_parental_txt) {
                state.setChecked(preferences.isPublicParentalEnabled());
                state.setVisibility(View.VISIBLE);
            } else {
                state.setVisibility(View.GONE);
            }
        }
    }
}

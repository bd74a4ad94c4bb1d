/*
 * Builds the walkthrough pages on demand. Position 0 becomes a summary that lists every feature's
 * icon and title under the given header and version text. Each later position shows one feature's
 * icon, title, page counter and detail lines. Each page view is inflated fresh, attached to the
 * container, returned as its own key and removed again in destroyItem.
 */
package com.jalleria.alarm_me.activities.whats_new_activity;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalleria.alarm_me.R;

class WhatsNewPagerAdapter extends PagerAdapter {

    private final String versionText;
    private final String header;

    WhatsNewPagerAdapter(String header, String versionText) {
        this.header = header;
        this.versionText = versionText;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        if (position == 0) {
            View convertView = inflater.inflate(R.layout.summary_whats_new_item_layout, container, false);

            ((TextView) convertView.findViewById(R.id.mainHeader)).setText(header);

            ((TextView) convertView.findViewById(R.id.versionIdentifier)).setText(versionText);

            ViewGroup summaryContainer = (ViewGroup) convertView.findViewById(R.id.summaryPointContainer);
            // Clears whatever the layout placed in the container so only the generated rows
            // remain.
            summaryContainer.removeAllViews();

            for (WhatsNewFeature summaryPoint : WhatsNewFeature.values()) {
                // Inflated without attaching so the row takes the container's layout params, then
                // added explicitly.
                View itemView = inflater.inflate(R.layout.whats_new_summary_item, summaryContainer, false);

                ((AppCompatImageView) itemView.findViewById(R.id.icon)).setImageResource(summaryPoint.getIconResId());
                ((TextView) itemView.findViewById(R.id.text)).setText(summaryPoint.getTitle());

                summaryContainer.addView(itemView);
            }

            container.addView(convertView);

            return convertView;
        }
        View convertView = inflater.inflate(R.layout.whats_new_item_layout, container, false);

        // Feature pages start at 1 after the summary, so position 3 shows values()[2],
        // NEW_ACTIVE_NOTIFICATION_UI_CHANGE, and its counter reads "3/8".
        WhatsNewFeature whatsNew = WhatsNewFeature.values()[position - 1];

        ((AppCompatImageView) convertView.findViewById(R.id.icon)).setImageResource(whatsNew.getIconResId());
        ((TextView) convertView.findViewById(R.id.title)).setText(whatsNew.getTitle());

        ((TextView) convertView.findViewById(R.id.pageCounter)).setText(new StringBuilder().append(position).append("/").append(WhatsNewFeature.values().length).toString());

        ViewGroup detailsPointContainer = (ViewGroup) convertView.findViewById(R.id.detailPointsContainer);
        detailsPointContainer.removeAllViews();

        for (String detail : whatsNew.getDetails()){
            View itemView = inflater.inflate(R.layout.whats_new_detail_point_item, detailsPointContainer, false);

            // Bullets appear only when a feature has more than one line: EDIT_ALARM_UI_CHANGE gets
            // three, and the single line of MAJOR_BACKEND_REFINEMENT gets none.
            itemView.findViewById(R.id.bulletPoint).setVisibility(whatsNew.getDetails().size() > 1 ? View.VISIBLE : View.GONE);
            ((TextView) itemView.findViewById(R.id.pointText)).setText(detail);

            detailsPointContainer.addView(itemView);
        }

        container.addView(convertView);

        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // One summary page plus one page per feature.
        return WhatsNewFeature.values().length + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This holds because instantiateItem returns the page view itself as the key.
        return view.equals(object);
    }
}

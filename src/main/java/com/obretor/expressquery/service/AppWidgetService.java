/*
 * Supplies the rows of a home screen widget list built from ExpressDBDAO.getUnsignedInfoList. The
 * factory caches no list: getCount and every getViewAt query the DAO again, so each row reflects
 * the database at the moment it is drawn. A row shows the company logo, a remark line, the first
 * progress entry with its time and a short state. It carries a fill-in intent with the company
 * code and tracking number, which the widget merges into its pending intent template on tap.
 */
package com.obretor.expressquery.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.obretor.expressquery.R;
import com.obretor.expressquery.dao.ExpressDBDAO;
import com.obretor.expressquery.entity.ExpressInfo;
import com.obretor.expressquery.util.LogoCacheUtil;
import com.obretor.expressquery.util.StateMappingUtil;
import com.obretor.expressquery.util.TimeFormatUtil;
import com.makeramen.roundedimageview.RoundedDrawable;

import java.util.List;

public class AppWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListFactory(this.getApplicationContext(), intent);
    }

    private class ListFactory implements RemoteViewsFactory {
        private Context mContext;
        private int mAppWidgetId;
        private ExpressDBDAO dao;

        public ListFactory(Context context, Intent intent) {
            mContext = context;
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            dao = new ExpressDBDAO(mContext);
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDataSetChanged() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public int getCount() {
            // Queries the DAO twice; a null list counts as zero rows.
            return dao.getUnsignedInfoList() != null ? dao.getUnsignedInfoList().size() : 0;
        }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews itemView = new RemoteViews(mContext.getPackageName(),R.layout.item_widget_express);
            List<ExpressInfo> unsignedExpressList = dao.getUnsignedInfoList();
            // A null or empty list leaves only the "无记录" text on the row and sets no click intent.
            if (unsignedExpressList != null && unsignedExpressList.size() != 0) {
                itemView.setImageViewBitmap(R.id.widget_image_view_company_logo,
                        new RoundedDrawable(LogoCacheUtil.getLogoBitmap(mContext, unsignedExpressList.get(position).getCom())).setOval(true).toBitmap());
                // When the remark equals the tracking number, the company display name is put in
                // front of it; otherwise the remark is shown alone. Example: remark "123", nu
                // "123" and name "X" show "X 123".
                if(unsignedExpressList.get(position).getRemark().equals(unsignedExpressList.get(position).getNu())){
                    itemView.setTextViewText(R.id.widget_text_view_remark, unsignedExpressList.get(position).getComCNName() + " " + unsignedExpressList.get(position).getRemark());
                } else {
                    itemView.setTextViewText(R.id.widget_text_view_remark, unsignedExpressList.get(position).getRemark());
                }

                // The progress entry at index 0 supplies the time, progress text and state. With
                // no entries, the row shows "未知" as state, the current time and "无最新进展".
                if (unsignedExpressList.get(position).getExpressDataList() != null && unsignedExpressList.get(position).getExpressDataList().size() != 0) {
                    itemView.setViewVisibility(R.id.widget_text_view_time , View.VISIBLE);
                    itemView.setTextViewText(R.id.widget_text_view_time, unsignedExpressList.get(position).getExpressDataList().get(0).getTimeStr());
                    itemView.setTextViewText(R.id.widget_text_view_progress, unsignedExpressList.get(position).getExpressDataList().get(0).getContext());
                    // StateMappingUtil turns the stored state value into the short label shown on
                    // the row.
                    itemView.setTextViewText(R.id.widget_state, StateMappingUtil.getBriefState(unsignedExpressList.get(position).getState()));
                } else {
                    itemView.setTextViewText(R.id.widget_state, "未知");
                    itemView.setViewVisibility(R.id.widget_text_view_time , View.VISIBLE);
                    itemView.setTextViewText(R.id.widget_text_view_time, TimeFormatUtil.stampToDate(System.currentTimeMillis()));
                    itemView.setTextViewText(R.id.widget_text_view_progress, "无最新进展");
                }
                // The extras keys "COM" and "ORDER NUM" match the ones the sync service puts on
                // its notification intents for DetailActivity.
                Intent onItemClickIntent = new Intent();
                onItemClickIntent.putExtra("COM",unsignedExpressList.get(position).getCom());
                onItemClickIntent.putExtra("ORDER NUM",unsignedExpressList.get(position).getNu());
                itemView.setOnClickFillInIntent(R.id.widget_container,onItemClickIntent);
            } else {
                itemView.setTextViewText(R.id.widget_text_view_remark,"无记录");
            }
            return itemView;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the widget host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }
    }

}

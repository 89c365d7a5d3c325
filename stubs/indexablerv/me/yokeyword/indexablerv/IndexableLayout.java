// Stand-in for the indexable-list library me.yokeyword.indexablerv, which no registry serves:
// written from this app's calls. A list of entries under title rows, one section per upper-case
// pinyin initial ("#" for the rest), header sections first, with a side bar of the section
// letters that scrolls to a section when touched and shows its letter in an overlay.
package me.yokeyword.indexablerv;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class IndexableLayout extends FrameLayout {

    /** Entries sorted by their whole pinyin within a section. */
    public static final int MODE_ALL_LETTERS = 0;
    /** Entries keep the order of setDatas' list within a section. */
    public static final int MODE_NONE = 1;

    private static final int TYPE_TITLE = 0;
    private static final int TYPE_CONTENT = 1;

    private final RecyclerView mRecyclerView;
    private final LinearLayout mIndexBar;
    private final TextView mOverlay;
    private IndexableAdapter mAdapter;
    private final List<SimpleHeaderAdapter> mHeaderAdapters = new ArrayList<>();
    private int mCompareMode = MODE_ALL_LETTERS;
    private final List<Row> mRows = new ArrayList<>();
    private final RowAdapter mRowAdapter = new RowAdapter();

    /** One row of the list: a title (entity null) or an entry. */
    private static class Row {
        String index;
        String title;
        IndexableEntity entity;
        int originalPosition;
    }

    public IndexableLayout(Context context) {
        this(context, null);
    }

    public IndexableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setAdapter(mRowAdapter);
        addView(mRecyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mIndexBar = new LinearLayout(context);
        mIndexBar.setOrientation(LinearLayout.VERTICAL);
        mIndexBar.setGravity(Gravity.CENTER);
        mIndexBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onIndexBarTouch(event);
                return true;
            }
        });
        addView(mIndexBar, new LayoutParams(dp(24), LayoutParams.MATCH_PARENT, Gravity.END));

        mOverlay = new TextView(context);
        mOverlay.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        mOverlay.setTextColor(Color.WHITE);
        mOverlay.setGravity(Gravity.CENTER);
        mOverlay.setBackgroundColor(Color.DKGRAY);
        mOverlay.setVisibility(GONE);
        addView(mOverlay, new LayoutParams(dp(72), dp(72), Gravity.CENTER));
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mRecyclerView.setLayoutManager(layoutManager);
    }

    public <T extends IndexableEntity> void setAdapter(IndexableAdapter<T> adapter) {
        mAdapter = adapter;
        adapter.attach(this);
        rebuild();
    }

    public <T extends IndexableEntity> void addHeaderAdapter(SimpleHeaderAdapter<T> headerAdapter) {
        mHeaderAdapters.add(headerAdapter);
        rebuild();
    }

    /**
     * This stub only changes the background colour of the fixed centred overlay square, unlike the
     * library, whose Material Design style shows the touched letter in a bubble of this colour
     * beside the side bar.
     */
    public void setOverlayStyle_MaterialDesign(int color) {
        mOverlay.setBackgroundColor(color);
    }

    public void setCompareMode(int mode) {
        mCompareMode = mode;
        rebuild();
    }

    /** Groups the entries again and redraws the list and the side bar. */
    @SuppressWarnings("unchecked")
    void rebuild() {
        mRows.clear();
        List<String> indexes = new ArrayList<>();
        for (SimpleHeaderAdapter header : mHeaderAdapters) {
            addSection(header.mIndex, header.mIndexTitle, header.mDatas, -1);
            indexes.add(header.mIndex);
        }
        if (mAdapter != null) {
            List<IndexableEntity> items = mAdapter.getItems();
            final List<String> pinyins = new ArrayList<>();
            TreeMap<String, List<Integer>> sections = new TreeMap<>(new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // "#" comes after the letters
                    return a.equals(b) ? 0 : a.equals("#") ? 1 : b.equals("#") ? -1 : a.compareTo(b);
                }
            });
            for (int i = 0; i < items.size(); i++) {
                String pinyin = PinyinUtil.getPingYin(items.get(i).getFieldIndexBy());
                items.get(i).setFieldPinyinIndexBy(pinyin);
                pinyins.add(pinyin);
                String initial = pinyin.isEmpty() ? "#" : pinyin.substring(0, 1).toUpperCase();
                if (initial.charAt(0) < 'A' || initial.charAt(0) > 'Z') {
                    initial = "#";
                }
                if (!sections.containsKey(initial)) {
                    sections.put(initial, new ArrayList<Integer>());
                }
                sections.get(initial).add(i);
            }
            for (String initial : sections.keySet()) {
                List<Integer> positions = sections.get(initial);
                if (mCompareMode == MODE_ALL_LETTERS) {
                    Collections.sort(positions, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer a, Integer b) {
                            return pinyins.get(a).compareTo(pinyins.get(b));
                        }
                    });
                }
                addTitle(initial, initial);
                for (int position : positions) {
                    addEntry(initial, items.get(position), position);
                }
                indexes.add(initial);
            }
        }
        mRowAdapter.notifyDataSetChanged();
        buildIndexBar(indexes);
    }

    private void addSection(String index, String title, List<? extends IndexableEntity> datas, int originalPosition) {
        addTitle(index, title);
        for (IndexableEntity entity : datas) {
            addEntry(index, entity, originalPosition);
        }
    }

    private void addTitle(String index, String title) {
        Row row = new Row();
        row.index = index;
        row.title = title;
        mRows.add(row);
    }

    private void addEntry(String index, IndexableEntity entity, int originalPosition) {
        Row row = new Row();
        row.index = index;
        row.entity = entity;
        row.originalPosition = originalPosition;
        mRows.add(row);
    }

    private void buildIndexBar(List<String> indexes) {
        mIndexBar.removeAllViews();
        for (String index : indexes) {
            TextView letter = new TextView(getContext());
            letter.setText(index);
            letter.setGravity(Gravity.CENTER);
            letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            mIndexBar.addView(letter, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    private void onIndexBarTouch(MotionEvent event) {
        int count = mIndexBar.getChildCount();
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || count == 0) {
            mOverlay.setVisibility(GONE);
            return;
        }
        int touched = (int) (event.getY() / mIndexBar.getHeight() * count);
        String index = ((TextView) mIndexBar.getChildAt(Math.max(0, Math.min(count - 1, touched)))).getText().toString();
        mOverlay.setText(index);
        mOverlay.setVisibility(VISIBLE);
        for (int i = 0; i < mRows.size(); i++) {
            if (mRows.get(i).entity == null && mRows.get(i).index.equals(index)) {
                RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(i, 0);
                } else {
                    mRecyclerView.scrollToPosition(i);
                }
                break;
            }
        }
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position).entity == null ? TYPE_TITLE : TYPE_CONTENT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == TYPE_TITLE ? mAdapter.onCreateTitleViewHolder(parent)
                    : mAdapter.onCreateContentViewHolder(parent);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            final Row row = mRows.get(position);
            if (row.entity == null) {
                mAdapter.onBindTitleViewHolder(holder, row.title);
                return;
            }
            mAdapter.onBindContentViewHolder(holder, row.entity);
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapter.mClickListener != null) {
                        mAdapter.mClickListener.onItemClick(v, row.originalPosition, holder.getAdapterPosition(), row.entity);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return mAdapter.mLongClickListener != null && mAdapter.mLongClickListener
                            .onItemLongClick(v, row.originalPosition, holder.getAdapterPosition(), row.entity);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mAdapter == null ? 0 : mRows.size();
        }
    }
}

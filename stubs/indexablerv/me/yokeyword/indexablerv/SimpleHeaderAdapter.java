// Stand-in for the indexable-list library me.yokeyword.indexablerv, which no registry serves:
// written from this app's calls. A section shown above the indexed list, drawn with the holders
// of the given adapter.
package me.yokeyword.indexablerv;

import java.util.ArrayList;
import java.util.List;

public class SimpleHeaderAdapter<T extends IndexableEntity> {

    final IndexableAdapter<T> mAdapter;
    /** The letter the side bar shows for this section. */
    final String mIndex;
    /** The text of the section's title row. */
    final String mIndexTitle;
    final List<T> mDatas;

    public SimpleHeaderAdapter(IndexableAdapter<T> adapter, String index, String indexTitle, List<T> datas) {
        mAdapter = adapter;
        mIndex = index;
        mIndexTitle = indexTitle;
        mDatas = datas != null ? datas : new ArrayList<T>();
    }
}

// Stand-in for the indexable-list library me.yokeyword.indexablerv, which no registry serves:
// written from this app's calls. An entry that IndexableLayout files under its pinyin initial.
package me.yokeyword.indexablerv;

public interface IndexableEntity {

    /** The text whose pinyin decides the entry's section and order. */
    String getFieldIndexBy();

    void setFieldIndexBy(String indexField);

    /** Told the pinyin that the layout computed for getFieldIndexBy(). */
    void setFieldPinyinIndexBy(String pinyin);
}

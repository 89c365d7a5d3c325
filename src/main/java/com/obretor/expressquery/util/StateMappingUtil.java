/*
 * Maps tracking state codes "0" to "6", and the words YELLOW, RED and GREEN, to a state drawable,
 * an ARGB colour, a short label and a longer description. The state codes index mColor directly,
 * the colour words reuse the entries of states 0, 2 and 3, and the snackbar names use entries 7
 * and 8.
 */
package com.obretor.expressquery.util;

import android.widget.ImageView;

import com.obretor.expressquery.R;

public class StateMappingUtil {
    /**
     * Each getColor case picks an entry by index, so reordering this array changes the colour of
     * every state that points at a moved slot.
     */
    private static int[] mColor = new int[]{0xFFFFEE58,0xFFFFEE58,0xFFEF5350,0xFF64DD17,0xFFEF5350,0xFFFFEE58,0xFFEF5350,0xFF66BB6A,0xFFFFC107};
    //0-6对应详细状态：0在途，1揽件，2疑难，3签收，4退签，5派件，6退回；7、8为提示条的绿色和黄色

    public static String RED = "RED";
    public static String GREEN = "GREEN";
    public static String YELLOW = "YELLOW";
    public static String SNACKBAR_GREEN = "SNACKBAR_GREEN";
    public static String SNACKBAR_YELLOW = "SNACKBAR_YELLOW";
    /**
     * SNACKBAR_RED holds "RED", so getColor(SNACKBAR_RED) goes through the "RED" case and returns
     * mColor[2], the same colour as state "2".
     */
    public static String SNACKBAR_RED = "RED";

    /**
     * Each code or colour word chooses one of three shape drawables, and an unmatched value leaves
     * the current image unchanged. A null state throws NullPointerException, as any switch on a
     * null String does.
     */
    public static void setStateImage(ImageView imageView, String state){
        switch (state){
            case "0":
                imageView.setImageResource(R.drawable.shape_state_yellow);
                break;
            case "1":
                imageView.setImageResource(R.drawable.shape_state_yellow);
                break;
            case "2":
                imageView.setImageResource(R.drawable.shape_state_red);
                break;
            case "3":
                imageView.setImageResource(R.drawable.shape_state_green);
                break;
            case "4":
                imageView.setImageResource(R.drawable.shape_state_red);
                break;
            case "5":
                imageView.setImageResource(R.drawable.shape_state_yellow);
                break;
            case "6":
                imageView.setImageResource(R.drawable.shape_state_red);
                break;
            case "YELLOW":
                imageView.setImageResource(R.drawable.shape_state_yellow);
                break;
            case "RED":
                imageView.setImageResource(R.drawable.shape_state_red);
                break;
            case "GREEN":
                imageView.setImageResource(R.drawable.shape_state_green);
                break;
            default:
                break;
        }
    }

    /**
     * An unmatched string falls through to mColor[4], the entry used for state "4"; a null state
     * throws in the switch.
     */
    public static int getColor(String state) {
        switch (state) {
            case "0":
                return mColor[0];
            case "1":
                return mColor[1];
            case "2":
                return mColor[2];
            case "3":
                return mColor[3];
            case "4":
                return mColor[4];
            case "5":
                return mColor[5];
            case "6":
                return mColor[6];
            case "YELLOW":
                return mColor[0];
            case "RED":
                return mColor[2];
            case "GREEN":
                return mColor[3];
            case "SNACKBAR_YELLOW":
                return mColor[8];
            case "SNACKBAR_GREEN":
                return mColor[7];
            default:
                return mColor[4];
        }
    }

    /**
     * Unmatched codes return 未知 instead of throwing; only null throws.
     */
    public static String getBriefState(String state){
        switch (state){
            case "0":
                return "在途";
            case "1":
                return "揽件";
            case "2":
                return "疑难";
            case "3":
                return "签收";
            case "4":
                return "退签";
            case "5":
                return "派件";
            case "6":
                return "退回";
            default:
                return "未知";
        }
    }

    /**
     * The descriptions follow the same codes, and unmatched codes get the try-again-later text.
     */
    public static String getDetailState(String state){
        switch (state){
            case "0":
                return "处于运输过程中";
            case "1":
                return "第一条跟踪信息";
            case "2":
                return "寄送过程出了问题";
            case "3":
                return "收件人已签收";
            case "4":
                return "发件人已签收";
            case "5":
                return "正在同城派件";
            case "6":
                return "处于退回途中";
            default:
                return "请隔段时间再试";
        }
    }

    /**
     * There is no bounds check: valid indexes are 0 to 8 because mColor has nine entries, and any
     * other index throws ArrayIndexOutOfBoundsException.
     */
    public static int getColor(int index) {
        return mColor[index];
    }
}

/*
 * Shows a test dialog listing the ad suites for one placement, each row giving a name, an install
 * or uninstall label and a Ready or Not Ready badge. The constructor builds the layout and dialog
 * at once; show() opens it sized to the screen, and refresh() asks TGSDKAD.couldShow for each
 * suite and redraws the list. Tapping a ready row asks TGSDKAD to show that ad for the placement
 * and dismisses the dialog. Dismissal clears the activity reference, after which show() does
 * nothing, and then calls the optional DismissListener.
 */
package com.ixderia.sgsdk.tgsdklib.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixderia.sgsdk.tgsdklib.ad.TGSDKAD;

import java.util.List;

public class AdTestDialog {
    /**
     * The adapter reads this list directly, so refresh() changes its entries in place rather than
     * replacing it.
     */
    private List<SuiteBean> suites;
    private AlertDialog dialog = null;
    private ListView listView;
    private AdListAdapter adapter;
    private Activity activity;
    private DismissListener dismissListener;
    private final String placement;

    public AdTestDialog(Activity activity, String placement, List<SuiteBean> suites) {
        this.activity = activity;
        this.placement = placement;
        this.suites = suites;
        buildLayout();
    }

    private void buildLayout() {
        LinearLayout mainLayout = new LinearLayout(activity);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setPadding(20 ,20 ,20 ,20);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView titleView = new TextView(activity);
        titleView.setTextColor(Color.parseColor("#000000"));
        titleView.setTextSize(21f);
        titleView.setText("TGSDK1.9.4-Test View");
        mainLayout.addView(titleView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = new ListView(activity);
        listView.setSelector(new ColorDrawable(Color.parseColor("#ff303F9F")));
        adapter = new AdListAdapter();
        listView.setAdapter(adapter);
        mainLayout.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Being cancelable, back or an outside tap dismisses the dialog and so fires the dismiss
        // listener below.
        dialog = new AlertDialog.Builder(activity).setView(mainLayout).setCancelable(true).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dropping the activity here is what makes a later show() do nothing.
                AdTestDialog.this.activity = null;
                if (AdTestDialog.this.dismissListener != null) {
                    AdTestDialog.this.dismissListener.onDismiss();
                }
            }
        });
    }

    public AdTestDialog show(){
        // Acts only when the dialog is not already showing and has not been dismissed, which drops
        // the activity; otherwise it just returns this.
        if (dialog != null && !dialog.isShowing() && activity != null) {
            dialog.show();

            // Measures the default display in pixels to size the dialog window.
            DisplaySize displaySize = new DisplaySize(activity);
            try {
                int height = displaySize.getHeight();
                int width = displaySize.getWidth();
                // A margin of 100 on the short side and 240 on the long side: a 1080 by 1920
                // portrait screen gives 980 by 1680, a 1920 by 1080 landscape screen gives 1680 by
                // 980.
                if (height > width) dialog.getWindow().setLayout(width - 100, height - 240);
                else dialog.getWindow().setLayout(width - 240, height - 100);
            }catch (NullPointerException e){
            }

        }
        return this;
    }

    public void refresh() {
        // Each suite's readiness is asked of TGSDKAD again before the list is redrawn.
        for(int i = 0 ; i < suites.size() ; i++){
            suites.get(i).setCouldShow(TGSDKAD.getInstance().couldShow(placement, suites.get(i).getAdName()));
        }
        // notifyDataSetChanged makes the list call getView again, so badges reflect the new
        // couldShow values.
        if (listView != null && listView.getAdapter() != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    private class AdListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return AdTestDialog.this.suites.size();
        }

        @Override
        public Object getItem(int position) {
            // The position itself is returned, not the SuiteBean.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is built on every call; convertView is not reused.
            FrameLayout itemView = new FrameLayout(AdTestDialog.this.activity);
            itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView textView = new TextView(AdTestDialog.this.activity);
            textView.setTextColor(Color.BLACK);

            final SuiteBean suite = AdTestDialog.this.suites.get(position);
            String text = String.format("%s   :     %s", suite.getAdName(), suite.isInstalled() ? "install" : "uninstall");
            SpannableString styledText = new SpannableString(text);
            // The red span runs from the first "uninstall" to the end, e.g. "video   :
            // uninstall" colours only the last word.
            if (text.contains("uninstall")) {
                int start = text.indexOf("uninstall");
                styledText.setSpan(new ForegroundColorSpan(Color.RED), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setPadding(20, 30, 10, 30);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps on rows that are not ready do nothing.
                    if (suite.isCouldShow()) {
                        TGSDKAD.getInstance().show(AdTestDialog.this.activity, AdTestDialog.this.placement, suite.getAdName());
                        // Dismissing after the show request runs the dismiss listener, which
                        // clears the activity and calls DismissListener.
                        AdTestDialog.this.dialog.dismiss();
                    }
                }
            });
            textView.setText(styledText);
            itemView.addView(textView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView canVideoTextView = new TextView(AdTestDialog.this.activity);
            // Badge colour and text both follow couldShow, so a row reads Ready only when a tap
            // will act.
            canVideoTextView.setBackgroundColor(Color.parseColor(suite.isCouldShow() ? "#FFBE1640" : "#FF5AA1A9"));
            canVideoTextView.setText(suite.isCouldShow() ? "Ready" : "Not Ready");
            canVideoTextView.setPadding(20, 5, 5, 10);
            canVideoTextView.setTextColor(Color.parseColor("#ffffff"));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The badge sits at the end of the same FrameLayout as the label, vertically centred
            // and 30 pixels in from the right.
            params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            params.rightMargin = 30;
            itemView.addView(canVideoTextView, params);
            return itemView;
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Reads the display size once, at construction, from the window manager of the given context.
     */
    public class DisplaySize {
        private final Point size;

        public DisplaySize(Context context) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            size = new Point();
            windowManager.getDefaultDisplay().getSize(size);
        }

        public int getWidth() {
            return size.x;
        }

        public int getHeight() {
            return size.y;
        }
    }
}

/*
 * Presents the apps found by ShareHelper as pages of an icon grid, eight per page, with a row of
 * dots marking the current page. share and shareFiles ask ShareHelper for targets, populate copies
 * them into shareList, and initView builds one GridView per page, the pager adapter and the dots.
 * A tap on a grid item maps its page-relative position back to an index in ShareHelper's target
 * list and launches that app. That tap, a tap outside the share panel, and a back key release each
 * report onShareDismiss. onFinishInflate must run before sharing, since it creates shareList and
 * the helper.
 */
package com.zalnolio.camera.generatedocument.ui.share;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalnolio.camera.R;
import com.zalnolio.camera.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class ShareViewLayout extends RelativeLayout {
    private static final Logger.Tag LOG = new Logger.Tag("ShareViewLayout");

    private ViewPager viewPager;
    private LinearLayout llDot;

    private ShareHelper shareHelper;
    private List<View> viewList;
    private List<ShareHelper.ShareTarget> shareList;
    /**
     * With 19 targets this gives three pages holding 8, 8 and 3 items.
     */
    private int gridNumPerVp = 8;       //每个ViewPager页显示Gridview Item的个数
    /**
     * Index of the page whose dot is selected; initDot resets it to 0 each time.
     */
    private int curPageId = 0;          //当前页索引
    private int totalPageNum;           //总页数

    private ShareListener listener;

    public void setCallBack(ShareListener listener) {
        this.listener = listener;
    }

    public ShareViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        llDot = (LinearLayout) findViewById(R.id.ll_dot);
        // Setting any listener, even null, makes the panel clickable, so taps on it are consumed
        // there and do not reach this layout's dismiss listener.
        RelativeLayout shareView = (RelativeLayout) findViewById(R.id.share_view);
        shareView.setOnClickListener(null);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onShareDismiss();
                }
            }
        });
        shareList = new ArrayList<>();
        shareHelper = new ShareHelper(getContext());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A back press reports onShareDismiss once, on its up event. The event is still passed on
        // to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && listener != null) {
            listener.onShareDismiss();
        }
        return super.dispatchKeyEvent(event);
    }

    public ShareViewLayout(Context context) {
        this(context, null);
    }

    private void initDot() {
        // The dots of an earlier populate are replaced, and the pager starts on its first page.
        llDot.removeAllViews();
        curPageId = 0;
        // One dot per page. totalPageNum is at least 1 here because initView only runs for a
        // non-empty list, so child 0 below exists.
        for (int i = 0; i < totalPageNum; i++) {
            llDot.addView(LayoutInflater.from(getContext()).inflate(R.layout.dot, null));
        }

        llDot.getChildAt(0).findViewById(R.id.v_dot)
                .setBackgroundResource(R.drawable.dot_selected);
        // setOnPageChangeListener replaces any listener from an earlier populate rather than
        // adding another.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            public void onPageSelected(int position) {
                // The previous page's dot is cleared before the new one is marked, so curPageId
                // must still name the old page at this point.
                llDot.getChildAt(curPageId).findViewById(R.id.v_dot)
                        .setBackgroundResource(R.drawable.dot_normal);
                llDot.getChildAt(position).findViewById(R.id.v_dot)
                        .setBackgroundResource(R.drawable.dot_selected);
                curPageId = position;
            }

        });

    }

    /**
     * Returns false when no app can receive the content, in which case no pages are built.
     */
    public boolean share(ShareHelper.ShareType type, String content) {
        List<ShareHelper.ShareTarget> targets = shareHelper.buildShare(type, content);
        return populate(targets);
    }

    /**
     * Works like share, but for several image paths sent in one intent.
     */
    public boolean shareFiles(ShareHelper.ShareType type, ArrayList<String> imagePaths) {
        List<ShareHelper.ShareTarget> targets = shareHelper.buildShareMultiple(type, imagePaths);
        return populate(targets);
    }

    /**
     * Each resolved target becomes an entry of shareList, which holds only this call's targets,
     * carrying its label and icon with this app's package name. Returns false, and builds no
     * pages, when nothing resolved.
     */
    private boolean populate(List<ShareHelper.ShareTarget> targets) {
        shareList.clear();
        for (ShareHelper.ShareTarget item : targets) {
            ShareHelper.ShareTarget shareItem = new ShareHelper.ShareTarget(getContext().getPackageName(), item.getLabel(), item.getIcon());
            shareList.add(shareItem);
        }

        Logger.debug(LOG, "initShareList() - " + shareList.size());
        Logger.debug(LOG, "initShareList() - " + shareList.toString());

        if (shareList.size() > 0) {
            initView();
            return true;
        }

        return false;

    }

    private void initView() {
        // Ceiling division: 19 targets at 8 per page gives ceil(2.375) = 3 pages.
        totalPageNum = (int) Math.ceil(shareList.size() * 1.0 / gridNumPerVp);

        viewList = new ArrayList<View>();

        for (int i = 0; i < totalPageNum; i++) {
            // 每个页面都是inflate一个布局文件
            GridView gridView = (GridView) LayoutInflater.from(getContext()).inflate(R.layout.gridview, null);
            // 在gridView中显示第i页的应用
            gridView.setAdapter(new GridAdapter(getContext(), shareList, i, gridNumPerVp));
            // 每一个GridView作为一个View对象添加到ViewPager集合中
            viewList.add(gridView);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position is relative to the page, so the page offset is added back: item
                    // 1 on page 2 becomes 1 + 2 × 8 = 17. This matches ShareHelper's target order
                    // because shareList was filled in that same order.
                    int realPos = position + curPageId * gridNumPerVp;
                    Logger.debug(LOG, "onItemClick() - pos = " + realPos);
                    shareHelper.startTarget(realPos);

                    if (listener != null) {
                        listener.onShareDismiss();
                    }
                }
            });
        }

        // 填充ViewPager的数据适配器
        PagePagerAdapter vpAdapter = new PagePagerAdapter(viewList);
        viewPager.setAdapter(vpAdapter);
        initDot();
    }

    /**
     * ViewPager适配器
     */
    public class PagePagerAdapter extends PagerAdapter {

        private List<View> viewList;

        public PagePagerAdapter(List<View> viewList) {
            this.viewList = viewList;
        }

        @Override
        public int getCount() {
            return viewList == null ? 0 : viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // Views stay in viewList for the adapter's lifetime, so a destroyed page is only
            // detached and can be added again by instantiateItem.
            container.removeView(viewList.get(position));
        }

        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

    }

    /**
     * 此类用于填充GridView
     */
    public class GridAdapter extends BaseAdapter {

        /**
         * The same list object as the layout's shareList, not a copy.
         */
        private List<ShareHelper.ShareTarget> shareList;
        private LayoutInflater inflater;
        private int gridNumPerVp;
        private int pageID;

        public GridAdapter(Context context, List<ShareHelper.ShareTarget> shareList, int pageID,
                           int gridNumPerVp) {
            this.shareList = shareList;
            this.gridNumPerVp = gridNumPerVp;
            this.pageID = pageID;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Full pages return gridNumPerVp, and the last page returns the remainder: for 19
            // targets page 2 gives 19 − 16 = 3. With exactly 16 targets, page 1 falls through to
            // 16 − 8 = 8.
            if (shareList.size() > (pageID + 1) * gridNumPerVp) {
                return gridNumPerVp;
            }
            return shareList.size() - pageID * gridNumPerVp;
        }

        @Override
        public Object getItem(int position) {
            return shareList.get(pageID * gridNumPerVp + position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the item's absolute index in shareList.
            return pageID * gridNumPerVp + position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled view reuses the holder stored in its tag, which skips the child lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_item, null);
                holder = new ViewHolder();
                holder.iv_icon = (ImageView) convertView
                        .findViewById(R.id.imageView);
                holder.tv_label = (TextView) convertView
                        .findViewById(R.id.textView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int realPos = position + pageID * gridNumPerVp;
            holder.iv_icon.setImageDrawable(shareList.get(realPos).getIcon());
            holder.tv_label.setText(shareList.get(realPos).getLabel());
            return convertView;
        }

        class ViewHolder {
            public TextView tv_label;
            public ImageView iv_icon;
        }

    }

    public interface ShareListener {
        void onShareDismiss();
    }

}

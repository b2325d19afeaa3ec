/*
 * Shows a shop screen with an auto-advancing banner pager, a horizontal row of car items and a
 * two-column grid of part items. All three read the bannerShops, carShops and partShops lists held
 * by the application object. onAttach stores the context, application and HTTP client, and
 * onCreateView then inflates the layout, runs initViews and starts the banner timer. Each adapter
 * keeps a reference to the application's list rather than a copy, so whatever fills those lists
 * shows up after loadShopData's callback calls notifyDataSetChanged. A tap on any item goes
 * through openShopInfo, which opens either a web page or a detail screen.
 */
package com.jaltato.dayangek.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.gyf.immersionbar.ImmersionBar;
import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.R;
import com.jaltato.dayangek.activitys.BaseActivity;
import com.jaltato.dayangek.activitys.ShopInfoActivity;
import com.jaltato.dayangek.activitys.WebViewActivity;
import com.jaltato.dayangek.bean.ShopInfo;
import com.jaltato.dayangek.http.HttpClient;
import com.jaltato.dayangek.http.interfaces.HttpResultListener;
import com.jaltato.dayangek.utils.ToastUtils;
import com.jaltato.dayangek.views.LoadingView;

import java.util.ArrayList;

public class ShoppingFragment extends Fragment {
    /**
     * Message code for a banner tick; messages with any other code pass through dispatchMessage
     * without moving the pager.
     */
    private static final int SCROLL_MESSAGE = 1;
    private Context context;
    private ViewPagerAdapter viewPagerAdapter;
    private CarRecyclerViewAdapter carAdapter;
    private PeijianRecyclerViewAdapter peijianAdapter;
    private ViewPager2 viewPager;
    private RecyclerView carRecyclerView, peijianRecyclerView;
    private TabLayout tabLayout;
    private HttpClient shopApi;
    /**
     * Assigned in onCreateView before initViews runs, because every view lookup in initViews goes
     * through it.
     */
    private View rootView = null;
    private LoadingView loadingView;
    private SwipeRefreshLayout refreshLayout;
    private PhoneApplication phoneApplication;
    /**
     * Read back from the pager on each tick rather than counted on its own, so a manual swipe sets
     * where the next automatic step starts.
     */
    private int currentPage = 0;
    /**
     * Runs on the main looper, so ticks and posted work touch views on the UI thread. loadShopData
     * also posts its adapter refresh and delayed retry here, so clearing this handler in onDestroy
     * cancels all three kinds of pending work.
     */
    private Handler autoScrollHandler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void dispatchMessage(@NonNull Message msg) {
            // After the default dispatch, a tick message moves the pager and then schedules the
            // next tick, so the chain keeps going until its messages are removed.
            super.dispatchMessage(msg);
            if (msg.what == SCROLL_MESSAGE)
            {
                // Advances by one page per tick; with 4 shops, page 1 becomes page 2.
                currentPage = viewPager.getCurrentItem();
                currentPage++;
                // Wraps back to the first page once it passes the end of bannerShops. For example,
                // with 4 shops, page 3 goes to 0. With an empty list, currentPage becomes 0 every
                // time.
                if (currentPage >= phoneApplication.bannerShops.size()) {
                    currentPage = 0;
                }
                viewPager.setCurrentItem(currentPage);
                // Reschedules itself every 3000 ms, the same delay startAutoScroll uses for the
                // first tick.
                autoScrollHandler.sendEmptyMessageDelayed(SCROLL_MESSAGE, 3000);
            }
        }
    };

    private void startAutoScroll() {
        // Started from onCreateView. A recreated view removes the pending message first, so one
        // message chain runs and the pages keep their pace.
        autoScrollHandler.removeMessages(SCROLL_MESSAGE);
        autoScrollHandler.sendEmptyMessageDelayed(SCROLL_MESSAGE, 3000);
    }
    /**
     * Needs context and phoneApplication from onAttach and the inflated rootView. It wires each
     * list view to its adapter and to a click listener that indexes the matching application list.
     */
    private void initViews(){
        loadingView = rootView.findViewById(R.id.load_view);
        loadingView.setVisibility(View.GONE);
        refreshLayout = rootView.findViewById(R.id.shop_refreshLayout);
        refreshLayout.setColorSchemeColors(Color.BLACK, Color.GREEN, Color.RED, Color.YELLOW, Color.BLUE);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh passes 0, so a failure shows its message at once instead of
                // being retried.
                if(refreshLayout.isRefreshing()){
                    loadShopData(0);
                }
            }});
        // Fetches only when all three lists are empty; if any list already holds data, the views
        // show what the application holds and no request is made. The initial load passes 1, which
        // allows one delayed retry on the two known server errors.
        if(phoneApplication.bannerShops.size() <= 0 && phoneApplication.partShops.size() <= 0 && phoneApplication.carShops.size() <= 0){
            loadingView.setVisibility(View.VISIBLE);
            loadShopData(1);
        }
        viewPager = rootView.findViewById(R.id.viewPager);
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        tabLayout = rootView.findViewById(R.id.tabIndicator);
        viewPagerAdapter = new ViewPagerAdapter(context);
        viewPagerAdapter.setOnItemClickListener(new ViewPagerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes the same bannerShops list that was passed to setItems, so the
                // adapter and this lookup must keep sharing that list.
                openShopInfo(phoneApplication.bannerShops.get(position));
            }
        });
        viewPagerAdapter.setItems(phoneApplication.bannerShops);
        viewPager.setAdapter(viewPagerAdapter);
        // Adds 20 pixels on every side of each banner page; the car and part lists below use the
        // same spacing.
        viewPager.addItemDecoration(new SpacesItemDecoration(20));
        carRecyclerView = rootView.findViewById(R.id.recyclerView_car);
        carRecyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        carAdapter = new CarRecyclerViewAdapter(context);
        carAdapter.setItems(phoneApplication.carShops);
        carRecyclerView.setAdapter(carAdapter);
        carRecyclerView.addItemDecoration(new SpacesItemDecoration(20));
        carAdapter.setOnItemClickListener(new CarRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Same indexing rule as the banner: the position refers to carShops, the list
                // given to carAdapter.setItems.
                openShopInfo(phoneApplication.carShops.get(position));
            }
        });

        peijianRecyclerView = rootView.findViewById(R.id.recyclerView_peijian);
        // Two items per row; each still gets the 20-pixel decoration on all sides.
        peijianRecyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        peijianAdapter = new PeijianRecyclerViewAdapter(context);
        peijianAdapter.setItems(phoneApplication.partShops);
        peijianRecyclerView.setAdapter(peijianAdapter);
        peijianRecyclerView.addItemDecoration(new SpacesItemDecoration(20));
        peijianAdapter.setOnItemClickListener(new PeijianRecyclerViewAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position refers to partShops, the list handed to peijianAdapter.
                openShopInfo(phoneApplication.partShops.get(position));
            }
        });
        // Keeps the grid out of nested scrolling with its parent.
        peijianRecyclerView.setNestedScrollingEnabled(false);
    }
    /**
     * Chooses a destination from webUrl. The URL counts only when it is non-null, non-empty and
     * not the text "null" in any letter case; for example "NULL" falls through to the detail
     * screen.
     */
    private void openShopInfo(ShopInfo shopInfo){
        String url = null;
        if(shopInfo.webUrl != null && !shopInfo.webUrl.equalsIgnoreCase("null") && !TextUtils.isEmpty(shopInfo.webUrl)){
            url = shopInfo.webUrl;
        }
        if(!TextUtils.isEmpty(url)) {

            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("web_url", url);
            // Opens the web page in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        }else{

            // The ShopInfo parcel is put into a Bundle under "shop_info", and that Bundle goes
            // into the intent under "bundle", so the receiver has to unwrap two levels.
            Bundle bundle = new Bundle();
            bundle.putParcelable("shop_info", shopInfo);
            Intent shopInfoIntent = new Intent(context, ShopInfoActivity.class);
            shopInfoIntent.putExtra("bundle", bundle);
            context.startActivity(shopInfoIntent);

        }
    }
    /**
     * firstLoad is 1 for the automatic first fetch and 0 for pull-to-refresh and for the retry.
     * Each call asks requestShops with the same argument, 1, and only the result handling depends
     * on firstLoad.
     */
    private void loadShopData(final int firstLoad){
        shopApi.requestShops(1, new HttpResultListener.HttpShoppingListener() {
            @Override
            public void success(int data) {
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                // A result of 1 refreshes all three adapters, and 0 shows a "no goods" toast. Any
                // other value only clears the loading and refresh indicators.
                if(data == 1){
                    // Posted to the main-looper handler so the notify calls run on the UI thread
                    // whatever thread delivers the result.
                    autoScrollHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            viewPagerAdapter.notifyDataSetChanged();
                            carAdapter.notifyDataSetChanged();
                            peijianAdapter.notifyDataSetChanged();
                        }
                    });
                }else if(data == 0){
                    ToastUtils.instance.show(context, "暂无商品", Gravity.CENTER);
                }
            }

            @Override
            public void fail(String responseString) {
                refreshLayout.setRefreshing(false);
                // Only these two server messages can be retried, and only on the first load. The
                // retry runs loadShopData(0) after 2000 ms, so at most one retry happens; a second
                // matching failure hides the loading view and shows the message. The loading view
                // stays visible while the retry waits.
                if(!TextUtils.isEmpty(responseString) && (responseString.contains("系统内部错误") || responseString.contains("机构不存在"))){
                    if(firstLoad == 0){
                        loadingView.setVisibility(View.GONE);
                        ToastUtils.instance.show(context, responseString, Gravity.CENTER);
                    }else if(firstLoad == 1){
                        autoScrollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadShopData(0);
                            }
                        }, 2000);
                    }
                }else{
                    // Any other failure, including an empty response string, ends loading and
                    // shows the response text as a toast.
                    loadingView.setVisibility(View.GONE);
                    ToastUtils.instance.show(context, responseString, Gravity.CENTER);
                }
            }

            // List results only clear the indicators; their data is not applied to any adapter.
            @Override
            public void successList(ArrayList<Object> data) {
                loadingView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void successInfo(ShopInfo data) {}
        });
    }

    /**
     * Casts the host to BaseActivity, so hosting this fragment in any other activity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        phoneApplication = (PhoneApplication) ((BaseActivity)context).getApplication();
        shopApi =  HttpClient.getInstance(phoneApplication);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Applies ImmersionBar styling before the layout is inflated.
        ImmersionBar.with(this).init();
        // Inflates without attaching, since the fragment machinery adds the returned view to the
        // container itself.
        rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_shopping, container, false);
        initViews();
        // Must follow initViews, because each tick reads viewPager and the banner list.
        startAutoScroll();
        return rootView;
    }
    /**
     * Gives every item the same inset on all four sides. Two neighbouring items are therefore
     * twice the spacing apart: with 20 they sit 40 pixels apart and 20 from the edges.
     */
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;
        public SpacesItemDecoration(int spacing) {
            this.spacing = spacing;
        }
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // item四周留出相同的间距
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }

/*
viewPager      Adapter
 */
public static class ViewPagerAdapter extends RecyclerView.Adapter<ViewPagerAdapter.ViewHolder> {
    private Context context;
    /**
     * Starts empty so getItemCount returns 0 before setItems. setItems then replaces it with the
     * caller's own list, so later changes to that list show after a notify call.
     */
    private ArrayList<ShopInfo> items;
    private OnItemClickListener itemClickListener;

    public ViewPagerAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        ShopInfo info = items.get(position);
        // Shows the local imageRes first. Glide then loads imageUrl into the same view, showing
        // loading_b while it loads and warn_icon if the load fails.
        holder.imageView.setImageResource(info.imageRes);
        Glide.with(context).load(items.get(position).imageUrl).placeholder(R.mipmap.loading_b).error(R.mipmap.warn_icon).into(holder.imageView);
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 处理点击事件，调用点击回调接口方法
                if (itemClickListener != null) {
                    // The position is captured when the item is bound, and the listener uses it to
                    // index bannerShops.
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建视图holder
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item, parent, false);
        return new ViewHolder(itemView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItems(ArrayList<ShopInfo> items) {
        this.items = items;
    }
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * This adapter fills only the image; nameView and priceView are looked up but left
         * untouched.
         */
        private ImageView imageView;
        public TextView nameView;
        public TextView priceView;
        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.money);
        }
    }

    private interface OnItemClickListener {
        void onItemClick(int position);
    }
}
/*
my      Adapter
 */
public static class CarRecyclerViewAdapter extends RecyclerView.Adapter<CarRecyclerViewAdapter.ViewHolder>{
    private Context context;
    /**
     * Holds the carShops reference passed to setItems; it starts empty so the count is 0 until
     * then.
     */
    private ArrayList<ShopInfo> items;
    private OnItemClickListener itemClickListener;
    public CarRecyclerViewAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Glide.with(context).load(items.get(position).imageUrl).placeholder(R.mipmap.loading_b).error(R.mipmap.warn_icon).into(holder.imageView);
        // Name and price are made visible on every bind, so a recycled holder always shows them,
        // whatever state it had before.
        holder.nameView.setVisibility(View.VISIBLE);
        holder.nameView.setText(items.get(position).name);
        holder.priceView.setVisibility(View.VISIBLE);
        // The price is turned into text with a trailing "¥"; a price of 1200 shows as "1200¥".
        holder.priceView.setText(items.get(position).price+"¥");
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 处理点击事件，调用点击回调接口方法
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建视图holder
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item2, parent, false);
        return new ViewHolder(itemView);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    public void setItems(ArrayList<ShopInfo> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public TextView nameView;
        public TextView priceView;
        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.money);
        }
    }

    private interface OnItemClickListener {
        void onItemClick(int position);
    }
}
/*
my  2   Adapter
 */
public static class PeijianRecyclerViewAdapter extends RecyclerView.Adapter<PeijianRecyclerViewAdapter.ViewHolder>{
    private Context context;
    /**
     * Holds the partShops reference from setItems; it begins as an empty list.
     */
    private ArrayList<ShopInfo> items;
    private OnItemClickListener itemClickListener;
    public PeijianRecyclerViewAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Binds the same way as the car adapter, loading the image and showing name and price with
        // a "¥" suffix, but uses the grid item layout.
        Glide.with(context).load(items.get(position).imageUrl).placeholder(R.mipmap.loading_b).error(R.mipmap.warn_icon).into(holder.imageView);
        holder.nameView.setVisibility(View.VISIBLE);
        holder.nameView.setText(items.get(position).name);
        holder.priceView.setVisibility(View.VISIBLE);
        holder.priceView.setText(items.get(position).price+"¥");
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 处理点击事件，调用点击回调接口方法
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 创建视图holder
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shopping_viewpager_item3, parent, false);
        return new ViewHolder(itemView);
    }
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }
    public void setItems(ArrayList<ShopInfo> items) {
        this.items = items;
    }
    public int getItemCount() {
        return items.size();
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        public TextView nameView;
        public TextView priceView;
        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image);
            nameView = view.findViewById(R.id.name);
            priceView = view.findViewById(R.id.money);
        }
    }

    private interface OnItemClickListener {
        void onItemClick(int position);
    }
}
    /**
     * Removes every pending tick, posted adapter refresh and delayed retry before detaching the
     * adapter and clearing the pager.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        autoScrollHandler.removeCallbacksAndMessages(null);
        viewPager.setAdapter(null);
        // clearViewTranslationCallback exists only on API 31 and above, so the call is guarded by
        // the SDK check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
            viewPager.clearViewTranslationCallback();
        }
        viewPager.removeAllViews();
        viewPager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Opens the URL with ACTION_VIEW only if some installed activity can handle it; otherwise it
     * shows a toast asking the user to install an app, instead of starting an intent with no
     * handler.
     */
    public void openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if(intent.resolveActivity(getActivity().getPackageManager()) != null){
            startActivity(intent);
        }
        else{
            Toast.makeText(getActivity(), "请先安装抖音", Toast.LENGTH_SHORT).show();
        }
    }
}

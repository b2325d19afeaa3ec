package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.jaltato.dayangek.R;
import com.jaltato.dayangek.bean.ShopInfo;

/**
 * Shows one shop item, the ShopInfo given as "shop_info" in the "bundle" Bundle: its image, name
 * and price.
 */
public class ShopInfoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("商品详情");
        Bundle bundle = getIntent().getBundleExtra("bundle");
        bundle.setClassLoader(ShopInfo.class.getClassLoader());
        ShopInfo info = bundle.getParcelable("shop_info");
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true);
        body.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(240)));
        Glide.with(this).load(info.imageUrl).placeholder(R.mipmap.loading_b).error(R.mipmap.warn_icon).into(image);
        addText(body, info.name);
        addText(body, info.price + "¥");
    }
}

/*
 * Shows one waybill's details. onCreate reads the waybill number from the launching intent, wires
 * the views and listeners, and starts a detail request. The request's callback stores the result
 * in detail and calls initData, which fills the step icons, status text, consignee and counterpart
 * blocks, charges and goods rows. Two radio buttons switch between the waybill panel and a
 * logistics list. While progress is still null, checking the logistics tab starts a second request
 * whose steps are shown through WuliuStepAdapter. Tapping a step opens TranDetailActivity with the
 * whole process and a mapped index.
 */
package com.norretro.wuliu.order;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beldavik.wuliu.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.norretro.wuliu.Constant;
import com.norretro.wuliu.OverlayDemo;
import com.norretro.wuliu.account.DefaultActivity;
import com.norretro.wuliu.netbean.SearchWayBillDetial;
import com.norretro.wuliu.netbean.SearchWayBillDetial.GoodsList;
import com.norretro.wuliu.netbean.WayBillProcess;
import com.norretro.wuliu.utils.HttpAsyncTask;
import com.norretro.wuliu.utils.SPUtils;
import com.norretro.wuliu.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own click, radio-change and list-item listener, so each handler tells its
 * sources apart by view id.
 */
public class OrderDetailActivityV2 extends DefaultActivity implements
        OnClickListener, OnCheckedChangeListener, OnItemClickListener {
    private View yundan;
    private LinearLayout goodsList;
    private ListView wuliu;
    private ImageView icon_step2, icon_step3, icon_step4;
    private ImageLoader mImageCacheManager;
    private DisplayImageOptions options;
    /**
     * Comes from the "tran_no" intent extra. It is shown, sent as the request parameter, copied to
     * the clipboard and forwarded to the other screens.
     */
    private String tran_no;
    private TextView order_state, receive_unit, receive_name, recevie_phone, receive_location,
            tran_unit, tran_name, tran_phone, order_time, cost, realcost;
    private WuliuStepAdapter adapter;
    /**
     * Assigned only in GetWallBillProcessTask's callback. initData and initGoodsList read it
     * without a null check, so they run only after that assignment.
     */
    private SearchWayBillDetial detail;
    /**
     * Stays null until a logistics request returns at least one step, and doubles as the flag that
     * decides whether checking the logistics tab requests again.
     */
    private WayBillProcess progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_detail_v2);
        findViewById(R.id.cancel).setOnClickListener(this);
        tran_no = getIntent().getStringExtra("tran_no");
        // Goods pictures are cached both in memory and on disk with these options.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(true).build();
        mImageCacheManager = ImageLoader.getInstance();
        ((TextView) findViewById(R.id.order_no)).setText(tran_no);
        order_state = (TextView) findViewById(R.id.order_state);
        receive_unit = (TextView) findViewById(R.id.receive_unit);
        receive_name = (TextView) findViewById(R.id.receive_name);
        recevie_phone = (TextView) findViewById(R.id.recevie_phone);
        receive_location = (TextView) findViewById(R.id.receive_location);
        tran_unit = (TextView) findViewById(R.id.tran_unit);
        tran_name = (TextView) findViewById(R.id.tran_name);
        tran_phone = (TextView) findViewById(R.id.tran_phone);
        order_time = (TextView) findViewById(R.id.order_time);
        cost = (TextView) findViewById(R.id.cost);
        realcost = (TextView) findViewById(R.id.realcost);
        wuliu = (ListView) findViewById(R.id.wuliu_detail);
        wuliu.setOnItemClickListener(this);
        yundan= findViewById(R.id.yundan_detail);
        findViewById(R.id.receive_item).setOnClickListener(this);
        icon_step2 = (ImageView) findViewById(R.id.icon_step2);
        icon_step3 = (ImageView) findViewById(R.id.icon_step3);
        icon_step4 = (ImageView) findViewById(R.id.icon_step4);
        goodsList = (LinearLayout) findViewById(R.id.goods_list);
        ((RadioButton) findViewById(R.id.yundan)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.wuliu)).setOnCheckedChangeListener(this);
        tran_phone.setOnClickListener(this);
        recevie_phone.setOnClickListener(this);
        findViewById(R.id.see_wuliu).setOnClickListener(this);
        findViewById(R.id.copy_orderno).setOnClickListener(this);
        // Both requests send the waybill number under the "wayBillNo" key.
        HashMap<String, String> params = new HashMap<>();
        params.put("wayBillNo", tran_no);
        // Driver builds flip the counterpart label to "托运方:" because the driver's other party is
        // the consignor; the shipper build keeps "承运方", the carrier.
        if (getResources().getBoolean(R.bool.is_driver)) {
            ((TextView) findViewById(R.id.chengyun_label1)).setText("托运方:");
        }
        // Started after every view field is assigned, because the callback's initData writes to
        // those fields.
        new GetWallBillProcessTask().execute(params);
    }

    private void initData() {
        // Each later status marks one more step icon finished, e.g. "2" marks step2 and step3 and
        // shows "在途跟踪". "0" keeps the icons as laid out, and any other value changes neither the
        // icons nor the status text.
        if (TextUtils.equals(detail.getWayBillStepStatus(), "0")) {
            order_state.setText("提交运单");
        } else if (TextUtils.equals(detail.getWayBillStepStatus(), "1")) {
            icon_step2.setImageResource(R.drawable.yundan_state_finish);
            order_state.setText("客户确认");
        } else if (TextUtils.equals(detail.getWayBillStepStatus(), "2")) {
            icon_step2.setImageResource(R.drawable.yundan_state_finish);
            icon_step3.setImageResource(R.drawable.yundan_state_finish);
            order_state.setText("在途跟踪");
        } else if (TextUtils.equals(detail.getWayBillStepStatus(), "3")) {
            icon_step2.setImageResource(R.drawable.yundan_state_finish);
            icon_step3.setImageResource(R.drawable.yundan_state_finish);
            icon_step4.setImageResource(R.drawable.yundan_state_finish);
            order_state.setText("签收确认");
        }

        receive_unit.setText(detail.getConsigneeCompany());
        receive_name.setText(detail.getConsigneeName());
        // A null or empty number hides the view, so onClick can never be asked to dial a blank
        // number.
        if (TextUtils.isEmpty(detail.getConsigneeCell())) {
            recevie_phone.setVisibility(View.GONE);
        } else {
            recevie_phone.setText(detail.getConsigneeCell());
        }
        receive_location.setText(detail.getConsigneeAddr());
        // The counterpart block: the consignor for the driver, the carrier (Shipper fields) for the shipper.
        boolean driver = getResources().getBoolean(R.bool.is_driver);
        // Phone, company and name are all picked from the same side, so the counterpart block
        // never mixes consignor and shipper fields.
        String tranCell = driver ? detail.getConsignorCell() : detail.getShipperCell();
        tran_unit.setText(driver ? detail.getConsignorCpName() : detail.getShipperCpName());
        tran_name.setText(driver ? detail.getConsignorName() : detail.getShipperName());
        if (TextUtils.isEmpty(tranCell)) {
            tran_phone.setVisibility(View.GONE);
        } else {
            tran_phone.setText(tranCell);
        }
        // append rather than setText, so each amount follows whatever text the layout already puts
        // in these views.
        cost.append(detail.getFreight());
        realcost.append(detail.getAmount());
        order_time.setText(detail.getOrderTime());
        initGoodsList();
    }

    private void initGoodsList() {
        // A null or empty goods list leaves the container exactly as the layout defines it.
        if (detail.getWayBillOGoodsDetial() == null || detail.getWayBillOGoodsDetial().size() <= 0) {
            return;
        }
        // A single LayoutParams instance is shared by every inflated row: full width, height
        // fitted to content.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        for (final GoodsList good : detail.getWayBillOGoodsDetial()) {
            View item = View.inflate(this, R.layout.good_item_indetail, null);
            ((TextView) item.findViewById(R.id.good_name)).setText(good.getGoodsname());
            ((TextView) item.findViewById(R.id.good_cost)).append(good.getAmount());
            ((TextView) item.findViewById(R.id.good_no)).append(good.getQty());
            ((TextView) item.findViewById(R.id.good_des)).setText(good.getGoodsspec());
            ImageView image = (ImageView) item.findViewById(R.id.good_icon);
            // The picture loads only when the "list_show_image" preference (default true) is on
            // and the URL is non-empty. Otherwise the image view is removed from layout rather
            // than left blank.
            if (SPUtils.getBoolean(this, "list_show_image", true) && !TextUtils.isEmpty(good.getPictureURL())) {
                mImageCacheManager.displayImage(good.getPictureURL(), image, options);
            } else {
                image.setVisibility(View.GONE);
            }
            // Rows are appended in the order the server returned the goods.
            goodsList.addView(item, lp);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.copy_orderno) {
            ClipboardManager cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            // The waybill number is both the clip's label and its text.
            ClipData clip = ClipData.newPlainText(tran_no, tran_no);
            cmb.setPrimaryClip(clip);
            toast("运单编号已经复制您的剪切板上");
        } else if (v.getId() == R.id.recevie_phone || v.getId() == R.id.tran_phone) {
            // The number is read back from the tapped view, i.e. the value initData wrote there.
            String phone = ((TextView) v).getText().toString();
            startActivity(Utils.getCallIntent(this, phone));
        } else if (v.getId() == R.id.receive_item) {
            // The map screen receives the waybill number under "no", not "tran_no".
            Intent i = new Intent(this, OverlayDemo.class);
            i.putExtra("no", tran_no);
            startActivity(i);
        } else if (v.getId() == R.id.see_wuliu) {
            Intent i = new Intent(this, OrderDetailActivity.class);
            i.putExtra("tran_no", tran_no);
            startActivity(i);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switching tabs fires this for both radio buttons, so the unchecked call is ignored and
        // only the newly checked one acts.
        if (isChecked) {
            if (buttonView.getId() == R.id.wuliu) {
                wuliu.setVisibility(View.VISIBLE);
                yundan.setVisibility(View.GONE);
                // A failed load leaves progress null, so switching back to this tab retries the
                // request.
                if (progress == null) {
                    Map<String, String> params = new HashMap<>();
                    params.put("wayBillNo", tran_no);
                    new GeWuliuProcessTask().execute(params);
                }
            } else if (buttonView.getId() == R.id.yundan) {
                wuliu.setVisibility(View.GONE);
                yundan.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows exist only after progress is set, since the adapter is attached in the same
        // callback, so progress is non-null here.
        Intent i = new Intent(this, TranDetailActivity.class);
        i.putExtra("progress", progress);
        i.putExtra("nos", tran_no);
        i.putExtra("title", "物流详情");
        // the list shows the process steps in reverse order
        i.putExtra("index", progress.getWayBillProcess().size() - 1 - (position - wuliu.getHeaderViewsCount()));
        startActivity(i);
    }

    class GeWuliuProcessTask extends HttpAsyncTask<WayBillProcess> {

        public GeWuliuProcessTask() {
            // Targets the SearchWayBillProcess endpoint and parses the response into
            // WayBillProcess, with this activity as context.
            super(Constant.SearchWayBillProcess, true, WayBillProcess.class, OrderDetailActivityV2.this);
        }

        @Override
        protected void onPostExecute(WayBillProcess result) {
            super.onPostExecute(result);
            // A null result, a null step list and an empty step list are all treated as failure.
            // The screen stays open, progress stays null and the list keeps no adapter.
            if (result == null || result.getWayBillProcess() == null || result.getWayBillProcess().size() == 0) {
                toast("很抱歉，加载运单详情失败!");
                return;
            } else {
                // progress is set before the adapter so a row tap can never see rows without the
                // matching process data.
                OrderDetailActivityV2.this.progress = result;
                adapter = new WuliuStepAdapter(OrderDetailActivityV2.this, result.getWayBillProcess());
                wuliu.setAdapter(adapter);
            }
        }
    }

    class GetWallBillProcessTask extends HttpAsyncTask<SearchWayBillDetial> {

        public GetWallBillProcessTask() {
            // Targets the SearchWayBillDetial endpoint and parses the response into
            // SearchWayBillDetial.
            super(Constant.SearchWayBillDetial, true, SearchWayBillDetial.class, OrderDetailActivityV2.this);
        }

        @Override
        protected void onPostExecute(SearchWayBillDetial result) {
            super.onPostExecute(result);
            // Without detail there is nothing to show, so unlike the logistics failure the screen
            // closes after the toast.
            if (result == null) {
                toast("很抱歉，加载运单详情失败!");
                finish();
                return;
            } else {
                // detail must be assigned before initData, which reads it on its first line.
                detail = result;
                initData();
            }
        }
    }
}

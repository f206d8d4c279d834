/*
 * Loads the VIP plans stored in the backend's "vipInfo" class into a spinner and lets the user buy
 * the selected plan through the Alipay SDK. Tapping pay_action fetches merchant settings from
 * "PayInfo" into pay. startPay then builds and signs the order string and runs PayTask on a worker
 * thread. The result returns through mHandler on the main thread, and a "9000" status leads to
 * OnPaySuccess, which marks the current user as VIP until a server-based expiry and returns
 * PAY_RESULT_SUCCESS. The spinner position doubles as an index into vipDataList, so the two must
 * keep the same order.
 */
package com.valmetor.dongming_vrhealth;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.callback.AVServerDateCallback;
import com.valmetor.dongming_vrhealth.utils.PayInfo;
import com.valmetor.dongming_vrhealth.utils.PayResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PayActivity extends AppCompatActivity {

    /**
     * Plans in ascending vipPrice order, null until the query succeeds; entry i backs vipNames[i]
     * and spinner position i.
     */
    private List<AVObject> vipDataList;
    private Spinner spinner;
    /**
     * Starts as an empty array rather than null, so it is always safe to size or iterate before
     * loading finishes.
     */
    private String[] vipNames = new String[]{};
    private TextView priceText;

    /**
     * Each loading step replaces this dialog; the step that shows it relies on a later callback to
     * dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Rebuilt on every pay click, so merchant settings are fetched again each time.
     */
    private PayInfo pay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayShowHomeEnabled(true);

        priceText = (TextView) findViewById(R.id.pay_price_value);
        spinner = (Spinner) findViewById(R.id.pay_spinner);
        loadVIPInfo();
    }

    void loadVIPInfo(){

        // Not cancelable, which keeps the user from acting on an empty spinner until the query
        // returns.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示信息");
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        AVQuery<AVObject> vipQuery = new AVQuery<AVObject>("vipInfo");
        // The order matters beyond display: OnPaySuccess maps positions 0, 1 and 2 to one month,
        // six months and one year, so the cheapest plan gets the shortest term.
        vipQuery.orderByAscending("vipPrice");

        vipQuery.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                // Dismissed on both outcomes, before the result is inspected.
                progressDialog.dismiss();
                if(e==null){
                    vipDataList = list;
                    // Sized to the result, so an empty table gives an empty spinner.
                    vipNames = new String[list.size()];
                    for(int i=0;i<vipDataList.size();i++) {
                        vipNames[i] = vipDataList.get(i).getString("vipName");
                        Log.v("Pay",vipNames[i]);
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(PayActivity.this, android.R.layout.simple_spinner_dropdown_item, vipNames);
                    applySpinnerData(adapter);


                }else{
                    Toast.makeText(PayActivity.this,"加载信息出错！",Toast.LENGTH_SHORT).show();
                    // On failure there is nothing to buy, so the activity closes.
                    finish();
                }

            }
        });
    }

    void applySpinnerData(ArrayAdapter<String> adapter){
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);

                //改变价格显示
                float price = vipDataList.get(position).getNumber("vipPrice").floatValue();
                // The price shows as float text, so a vipPrice of 30 displays "￥30.0".
                priceText.setText("￥"+price);

              
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    public void onClick(View view){

        // Only the pay button is handled; clicks from any other view are ignored.
        if(view.getId()==R.id.pay_action){
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("提示信息");
            progressDialog.setMessage("加载中...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            loadPayInfo();
            
        }
        
    }

    void loadPayInfo(){
        pay = new PayInfo();
        
        AVQuery<AVObject> payQuery = new AVQuery<AVObject>("PayInfo");
        // Takes the first PayInfo row. On success the progress dialog stays up until startPay
        // dismisses it.
        payQuery.getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject avObject, AVException e) {
                if(e==null){
                    pay.setPayInfo(avObject);
                    startPay();
                }else{
                    progressDialog.dismiss();
                    Toast.makeText(PayActivity.this,"支付信息获取失败！",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void startPay(){
        //检测支付信息是否正常
        if (TextUtils.isEmpty(pay.PARTNER) || TextUtils.isEmpty(pay.RSA_PRIVATE) || TextUtils.isEmpty(pay.SELLER)) {
            // If any of the three merchant fields is empty, confirming the warning closes the
            // activity.
            new AlertDialog.Builder(this).setTitle("警告").setMessage("需要配置PARTNER | RSA_PRIVATE| SELLER")
                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialoginterface, int i) {
                            PayActivity.this.finish();
                        }
                    }).show();
            return;
        }
        /**
         * 生成订单字符串并进行RSA签名
         */
        String orderInfo = pay.getOrderInfo(vipDataList.get(spinner.getSelectedItemPosition()).getString("vipName"),vipDataList.get(spinner.getSelectedItemPosition()).getString("vipDesc"),""+vipDataList.get(spinner.getSelectedItemPosition()).getNumber("vipPrice").floatValue());
        // The order uses the selected row's vipName, vipDesc and its price as float text (30
        // becomes "30.0"); all three are read again at the current spinner position.
        String sign = pay.sign(orderInfo);

        // A null signature ends the attempt before any request string is built.
        if(sign == null){
            Toast.makeText(PayActivity.this, "签名失败！", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            /**
             * 对签名字串进行urlencode编码
             */
            sign = URLEncoder.encode(sign, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // The request is the order fields, then &sign="<url-encoded signature>", then the
        // sign-type fragment from PayInfo. It is final so the runnable can capture it.
        final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + pay.getSignType();
        // Dismissed before the payment UI opens, so it does not sit over it.
        progressDialog.dismiss();
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(PayActivity.this);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo,true);

                // what = 100 matches the only case that mHandler handles, and the raw result
                // string rides in obj for PayResult to parse.
                Message msg = new Message();
                msg.what = 100;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();

    }

    /**
     * The expiry is counted from the server's current date, not the device clock or any existing
     * vipValidity. Buying again therefore restarts the term from now rather than extending it.
     */
    void OnPaySuccess(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示信息");
        progressDialog.setMessage("加载中...");
        progressDialog.setCancelable(false);
        progressDialog.show();


        AVOSCloud.getServerDateInBackground(new AVServerDateCallback() {
            @Override
            public void done(Date date, AVException e) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The position decides the term: 0 adds one month, 1 adds six months and 2 adds
                // one year. Any higher position adds nothing, leaving vipValidity at the server's
                // current time.
                if(spinner.getSelectedItemPosition()==0){
                    calendar.add(Calendar.MONTH,1);
                }else if(spinner.getSelectedItemPosition()==1){
                    calendar.add(Calendar.MONTH,6);
                }else if(spinner.getSelectedItemPosition()==2){
                    calendar.add(Calendar.YEAR,1);
                }
                AVUser.getCurrentUser().put("vipValidity",calendar.getTime());
                AVUser.getCurrentUser().put("isVIP",true);
                AVUser.getCurrentUser().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        // The result code, the finish and the toast all run only after the user
                        // save's callback fires.
                        setResult(HomeActivity.PAY_RESULT_SUCCESS);
                        finish();
                        Toast.makeText(PayActivity.this,"支付成功",Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });


    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs on the UI
     * thread even though the pay thread posts to it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: {
                    // Parses the raw string from PayTask.pay into status fields.
                    PayResult payResult = new PayResult((String) msg.obj);

                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    payResult.getResult();

                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        OnPaySuccess();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(PayActivity.this, "支付结果确认中",
                                    Toast.LENGTH_SHORT).show();

                        } else {
                            // 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(PayActivity.this, "支付失败",
                                    Toast.LENGTH_SHORT).show();

                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

    };

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()) {

            // The toolbar's back arrow, enabled in onCreate, closes the screen.
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

}

/*
 * Loads product details for ids read from local product info, queries owned purchases, launches
 * purchase flows, sends each bought item for server validation, and reports every outcome as a
 * "##@##"-joined string through the static JNI callback. At startup, startQuery leads to in-app
 * details, then subscription details, a cache-file write and queryPurchases, whose two type
 * queries meet at a latch before onQueryPurchasesFinished and syncIabInfo run. A new purchase
 * passes through mPurchasesUpdatedListener, handlePurchase, fenvabexGoogleServices and
 * handlePurchaseLocal, then the per-type handlers. mValidatorPurchase is used as a stack and
 * mValidatorOnOriginal as a queue, and the isOriginalEntitlement flag picks which one a validation
 * result applies to. startQuery must run first, because it sets the billing client and the details
 * that the purchase flow needs.
 */
package com.fenvabex.googlemax.bill;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.fenvabex.googlemax.BillingManager;
import com.fenvabex.googlemax.LBMaxUtil;
import com.fenvabex.iap.billing.R;
import com.fenvabex.librarytradplus.LBTradPlusAdsId;
import com.fenvabex.librarytradplus.utils.TPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

import wj.utils.WJUtils;

/**
 * It implements both details listeners so it can receive the replies to its own queries; which map
 * a reply fills depends on mSkuDetailsSyncStatus when the reply arrives, not on the type that was
 * requested.
 */
public class BillingUtils implements ProductDetailsResponseListener, SkuDetailsResponseListener {

    /**
     * Assigned only in startQuery, so it stays null until then; isProductDetailsSupported checks
     * for that and returns false.
     */
    private BillingClient mBillingClient;
    private Activity mActivity;
    /**
     * A new latch is made on each queryPurchases call with a count of 2, one for each product
     * type; onAsyncTaskCompleted counts it down.
     */
    private CountDownLatch countDownLatch;

    //商品详情查询状态
    private SkuSyncStatus mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_NOT_STARTED;
    /**
     * These three lists decide a product's category in every later branch; handlePurchaseLocal
     * treats an id found in neither the consumable list nor the entitlement list as a
     * subscription.
     */
    private ArrayList<String> mOriginalConsumableSkuList = new ArrayList<>(); //从本地商品信息读取的商品id
    private ArrayList<String> mOriginalEntitlementSkuList = new ArrayList<>();
    private ArrayList<String> mOriginalSubsSkuList = new ArrayList<>();
    /**
     * All maps are keyed by product id; the ProductDetails pair is filled when the PRODUCT_DETAILS
     * feature is supported and the SkuDetails pair otherwise, and each lookup uses the pair chosen
     * by that same check.
     */
    private HashMap<String, ProductDetails> mInAppProductDetailsMap = new HashMap<>();
    private HashMap<String, ProductDetails> mSubsProductDetailsMap = new HashMap<>();
    private HashMap<String, SkuDetails> mInAppSkuDetailsMap = new HashMap<>();
    private HashMap<String, SkuDetails> mSubsSkuDetailsMap = new HashMap<>();
    /**
     * syncIabInfo joins this set into the entitlement sync string, and a successful startup
     * revalidation adds to it.
     */
    private HashSet<String> mOwnedEntitlements = new HashSet<>(); //已经确权的商品id，唯一性
    /**
     * Used as a stack: new purchases are appended, and each validation result is applied to the
     * last element; handlePurchase appends a purchase once for each of its product ids.
     */
    private ArrayList<Purchase> mValidatorPurchase = new ArrayList<>();    // purchase list to be validated on fenvabex google server
    /**
     * Read from its head by handlePurchaseLocal while isOriginalEntitlement is true, and one
     * element is removed for each validation result.
     */
    private ArrayList<Purchase> mValidatorOnOriginal = new ArrayList<>();     //查询库存时发现的待验证确权商品
    /**
     * Chooses which list handlePurchaseLocal reads. onQueryPurchasesFinished sets it to true for
     * an unvalidated entitlement; handlePurchase and validateUnfinishedTransaction set it to
     * false.
     */
    boolean isOriginalEntitlement = false;
    /**
     * Set by initiatePurchaseFlow and validateUnfinishedTransaction; error callbacks report it as
     * the product id, and a consume-mode query consumes the matching consumable.
     */
    private String mCurrentPurchaseSkuId = null;                          // 说明：交易未至libii google服务器前的商品ID
    /**
     * Set after a successful validation, so that the consume-mode query started by
     * finishTransaction also consumes this product.
     */
    private String mCurrentValidationPurchaseSkuId = null;                    // 说明：交易完成至libii google服务器后的商品ID
    /**
     * Created lazily. It holds the tokens whose consume request is still in flight, so the same
     * token is not submitted twice.
     */
    private Set<String> mTokensToBeConsumed;
    /**
     * Taken from the most recent validation response and never cleared here, so a response without
     * these keys leaves the earlier values in place for the next callback string.
     */
    private String usdAmount = "";
    private String purchaseUnix = "";

    /**
     * Each queryPurchases call overwrites it; only when true does onQueryPurchasesFinished consume
     * the current or just-validated consumable.
     */
    private boolean mConsumeWhenQueryFinished = false;
    /**
     * Becomes true once, after the first query that did not consume; syncIabInfo does nothing
     * before that.
     */
    private boolean mQueryOnStartUpFinished = false;

    /**
     * Static, so every instance shares it; it is set through setIabJniCallback.
     */
    private static BillingManager.IabJniCallbackInterface mIabJniCallback;
    /**
     * Static and overwritten by each constructor; it is passed along in the success payload and in
     * the tracking event.
     */
    private static String BASE_64_ENCODED_PUBLIC_KEY = "";

    private static final String SUBS_PURCHASE_TIME_KEY = "SubscriptionPurchaseTime";
    private static final String SUBS_EXPIRY_TIME_KEY = "SubscriptionExpiryTime";
    private static final String OWNED_ENTITILEMENT_KEY = "OwnedEntitlement";

    /**
     * Once enabled, onQueryPurchasesFinished consumes owned entitlement items instead of
     * acknowledging and recording them.
     */
    private boolean mConsumeEntitlementInTesting = false;
    /**
     * Separator between the fields of every string sent through callIabCSharpFunc; for example, a
     * cancelled purchase sends "12110##@##100##@##skuA".
     */
    private final static String IabJniParamSeparator = "##@##";

    /**
     * Message id passed to WJUtils.sendMessageToCpp, with value 0 and the product id, after each
     * successful validation in the new-purchase branch.
     */
    private static final int _ACTION_APPSFLYER_PURCHASE_VALIDATOR = 7115; //通知C++购买验证成功

    private static final String LOG_TAG = "WJUtils##FENVABEX_GP_IAB";

    /**
     * Issues one purchase query for each product type; queryPurchases calls it twice.
     */
    private final AsyncTaskExecutor taskExecutor = new AsyncTaskExecutor();

    /**
     * Both query callbacks append to this list and the waiting thread reads it, so a concurrent
     * list keeps the appends and the read apart.
     */
    private final List<Purchase> queryPurchasesList = new CopyOnWriteArrayList<>();

    /**
     * Only stores the activity and the key; the billing client is picked up later in startQuery,
     * so that call must come before any query or purchase.
     */
    public BillingUtils(Activity mActivity) {
        this.mActivity = mActivity;
        BASE_64_ENCODED_PUBLIC_KEY = LBTradPlusAdsId.GOOGLE_IAB_SIGNATURE_BASE64;
    }

    /**
     * The first call, or the first call after a failed details reply has reset the status, loads
     * the details, which itself ends in queryPurchases; any other call only re-queries purchases,
     * without consuming.
     */
    public void startQuery() {
        mBillingClient = InitBillingClient.getInstance().mBillingClient;
        if (mSkuDetailsSyncStatus == SkuSyncStatus.SKU_SYNC_NOT_STARTED) {
            querySkuDetailsOnStart();
        } else {
            queryPurchases(false);
        }
    }

    /**
     * Consumables and entitlements share one in-app query, and subscriptions follow from the
     * response handler. For example, 3 consumables, 1 entitlement and 2 subscriptions first query
     * 4 in-app ids, then 2 subscription ids.
     */
    public void querySkuDetailsOnStart() {
        LocalIabInfoUtils.readLocalIabInfo(mActivity, mOriginalConsumableSkuList, mOriginalEntitlementSkuList, mOriginalSubsSkuList); //读取本地商品信息，获取商品id
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.addAll(mOriginalConsumableSkuList);
        skuList.addAll(mOriginalEntitlementSkuList);
        if (!skuList.isEmpty()) {
            Log.d(LOG_TAG, "Query InApp IAB Item. Count : " + skuList.size());
            querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, this, this);   //异步查询【消耗品】商品信息
        } else if (!mOriginalSubsSkuList.isEmpty()) {
            // The status skips ahead to INAPP_FINISHED so that the response handler stores this
            // reply in the subscription maps.
            mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_INAPP_FINISHED;
            Log.d(LOG_TAG, "Query Subscription Item. Count : " + mOriginalSubsSkuList.size());
            querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this, this);//异步查询【订阅】商品信息
        } else {
            Log.w(LOG_TAG, "No IAB Item in productInfo.plist. Please Check the File");
            // With no products at all, it marks details as done, writes a cache from the empty
            // maps and goes straight to the purchase query.
            mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_SUBS_FINISHED;
            LocalIabInfoUtils.writeCacheIabFile(mActivity, isProductDetailsSupported(), mInAppProductDetailsMap, mSubsProductDetailsMap, mInAppSkuDetailsMap, mSubsSkuDetailsMap);
            queryPurchases(false);
        }
    }

    /**
     * Uses ProductDetails when supported and the older SkuDetails API otherwise; either way it
     * builds and sends the request inside a runnable passed to executeServiceRequest. skuType is
     * applied to every id in the list.
     */
    public void querySkuDetailsAsync(String skuType,
                                     List<String> skuList,
                                     ProductDetailsResponseListener productDetailsResponseListener,
                                     SkuDetailsResponseListener skuDetailsResponseListener) {
        if (isProductDetailsSupported()) {
            Runnable queryRequest = () -> {
                QueryProductDetailsParams.Builder params = QueryProductDetailsParams.newBuilder();
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                for (String skuId : skuList) {
                    productList.add(
                            QueryProductDetailsParams.Product.newBuilder()
                                    .setProductId(skuId)
                                    .setProductType(skuType)
                                    .build());
                }
                params.setProductList(productList);
                mBillingClient.queryProductDetailsAsync(params.build(), productDetailsResponseListener);
            };
            InitBillingClient.getInstance().executeServiceRequest(queryRequest);
        } else {
            Runnable runnable = () -> {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(skuType);
                mBillingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
            };
            InitBillingClient.getInstance().executeServiceRequest(runnable);
        }
    }

    /**
     * Clears the collected purchases, arms a new latch, then starts both type queries. A separate
     * thread blocks until both callbacks have counted down, then runs onQueryPurchasesFinished
     * with the merged list, so that handler runs off the calling thread.
     */
    public void queryPurchases(boolean consumeWhenQueryFinished) {
        this.mConsumeWhenQueryFinished = consumeWhenQueryFinished;
        queryPurchasesList.clear();
        // The count of 2 matches the two executeAsyncTask calls that follow; adding a product type
        // means raising it.
        countDownLatch = new CountDownLatch(2);
        taskExecutor.executeAsyncTask(BillingClient.SkuType.INAPP);
        taskExecutor.executeAsyncTask(BillingClient.SkuType.SUBS);
        new Thread(() -> {
            try {
                countDownLatch.await();
                onQueryPurchasesFinished(queryPurchasesList);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * onSuccess receives the raw response body that fenvabexGoogleServices parses; onFailure
     * always becomes ValidationFailed with status -1.
     */
    public interface ValidatorCallback {
        void onSuccess(String response);

        void onFailure(Throwable error);
    }

    /**
     * Rebuilds mValidatorPurchase, then handles each product id of every PURCHASED purchase by
     * category: it consumes, queues for validation, acknowledges, or records ownership and
     * subscription expiry. Afterwards it resets the subscription times when none is active, and
     * after the first startup query it syncs owned entitlements.
     */
    private void onQueryPurchasesFinished(List<Purchase> purchases) {
        Log.d(LOG_TAG, "Query inventory was successful.");
        // Stays true when the list is null or holds no validated subscription.
        boolean isExpired = true;
        if (purchases != null) {
            //清除集合，重新赋值:
            mValidatorPurchase.clear();
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {   //是否付款成功
                    Log.w(LOG_TAG, "Purchase with Unusual State : " + purchase.getPurchaseState());
                    continue;
                }
                // 以下为已买了的商品
                boolean unconfirmedPurchase = ValidatorPurchase.getUnValidatorPurchase(purchase, mOriginalSubsSkuList, mOriginalConsumableSkuList, mValidatorPurchase);
                for (String skuId : purchase.getProducts()) {
                    Log.d(LOG_TAG, "skuId is: " + skuId);
                    // 未收到google回调的购买商品，加入补单列表，送libii google服务器验证
                    if (!TextUtils.isEmpty(ValidatorPurchase.getPurchaseID())) {
                        if (ValidatorPurchase.getPurchaseID().equals(skuId)) {
                            Log.d(LOG_TAG, "将未收到google回调的商品加入补单列表中");
                            ValidatorPurchase.cachePurchaseID("");
                            ValidatorPurchase.cacheUnValidatePurchaseID(purchase.getOrderId());
                            mValidatorPurchase.add(purchase);
                        }
                    }
                    // 消耗品
                    if (mOriginalConsumableSkuList.contains(skuId) && mConsumeWhenQueryFinished) {
                        if (mCurrentPurchaseSkuId != null && mCurrentPurchaseSkuId.equals(skuId)) {
                            Log.d(LOG_TAG, "mCurrentPurchase consumeAsync: " + skuId);
                            consumeAsync(purchase);
                        } else if (mCurrentValidationPurchaseSkuId != null && mCurrentValidationPurchaseSkuId.equals(skuId)) {
                            Log.d(LOG_TAG, "mCurrentValidationPurchaseSkuId consumeAsync: " + skuId);
                            consumeAsync(purchase);
                        }
                        // 确权item
                    } else if (mOriginalEntitlementSkuList.contains(skuId)) {
                        if (unconfirmedPurchase) {
                            isOriginalEntitlement = true;
                            mValidatorOnOriginal.add(purchase);
                            fenvabexGoogleServices(purchase.getPackageName(), skuId, purchase.getPurchaseToken()); //trans to googleserver
                            continue;
                        }
                        if (mConsumeEntitlementInTesting) {
                            consumeAsync(purchase);   //测试时消耗确权商品，以便可重复购买
                        } else {
                            // Acknowledges only once, then counts the product as owned even while
                            // the acknowledgement is still pending.
                            if (false == purchase.isAcknowledged()) {
                                acknowledgeAsync(purchase);
                            }
                            mOwnedEntitlements.add(skuId);
                        }
                        //订阅item
                    } else if (mOriginalSubsSkuList.contains(skuId)) {
                        //还没有validate
                        if (unconfirmedPurchase) continue;

                        //如果没有 acknowledge 要先确认
                        if (false == purchase.isAcknowledged()) {
                            acknowledgeAsync(purchase);
                        }
                        // One validated subscription is enough to keep the stored times from being
                        // reset below.
                        calcSubscriptionExpiryTime(purchase, skuId); // record订阅的到期时间
                        isExpired = false;   //只要有一个订阅没有过期就为false
                    }
                }
            }
        }

        // 没有有效订阅时重置订阅时间
        if (isExpired) {
            // The purchase time becomes "0" and the expiry "-1", which checkSubscriptionStatus
            // then reports.
            LBMaxUtil.writeSharedPreferences(mActivity, SUBS_PURCHASE_TIME_KEY, "0");
            LBMaxUtil.writeSharedPreferences(mActivity, SUBS_EXPIRY_TIME_KEY, "-1");
        }

        // 启动时的查询完成后同步已拥有的商品
        if (!(mConsumeWhenQueryFinished) && !(mQueryOnStartUpFinished)) {
            // The flag is set before the call because syncIabInfo returns early without it;
            // consume-mode queries never trigger this sync.
            mQueryOnStartUpFinished = true;
            syncIabInfo();
        }
    }

    /**
     * Revalidates only the most recently queued purchase, one per call. With an empty queue it
     * sends "12110##@##220##@##": PurchaseFinished, NoUnfinishedTransaction, a trailing separator
     * and no product id.
     */
    public void validateUnfinishedTransaction() {
        isOriginalEntitlement = false;   //fenvabex service for all validation
        Log.d(LOG_TAG, "CheckUnfinishedConsumableTransaction() for unity");
        if (mValidatorPurchase != null && !mValidatorPurchase.isEmpty()) {
            Purchase purchase = mValidatorPurchase.get(mValidatorPurchase.size() - 1);
            // Only the first product id of the purchase is validated and reported.
            String skuId = purchase.getProducts().get(0);
            Log.d(LOG_TAG, purchase.getPurchaseToken());
            mCurrentPurchaseSkuId = skuId;
            Log.d(LOG_TAG, "validateUnfinished orderId:" + purchase.getOrderId());
            fenvabexGoogleServices(purchase.getPackageName(), skuId, purchase.getPurchaseToken());
        } else {
            int unityAction = IabCallbackAction.PurchaseFinished.value;
            int unityResult = IabResult.NoUnfinishedTransaction.value;
            mIabJniCallback.callIabCSharpFunc(unityAction + IabJniParamSeparator + unityResult + IabJniParamSeparator);
            Log.d(LOG_TAG, "send NoUnfinishedTransaction..");
        }
    }

    //Unity的Iab逻辑需要调用此接口来结束本次的Transaction
    public void finishTransaction(String skuid) {
        // Re-runs the purchase query in consume mode, so the current or just-validated consumable
        // is consumed once it is found.
        Log.d(LOG_TAG, "Finish Transaction Call From Unity.");
        queryPurchases(true);//会重新查询，并自动消耗
    }

    public void initiatePurchaseFlow(String skuid) {
        ArrayList<String> subsSkuList = mOriginalSubsSkuList;
        // Any id not in the subscription list is bought as in-app.
        String itemType = subsSkuList.contains(skuid) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        initiatePurchaseFlow(skuid, itemType);
    }

    public void initiatePurchaseFlow(String skuid, String itemType) {
        initiatePurchaseFlow(skuid, null, itemType);
    }

    //执行消耗品｜确权item｜订阅item的购买
    public void initiatePurchaseFlow(String skuid, final String oldSkuid, String itemType) {
        mCurrentPurchaseSkuId = skuid;
        //1.检测是否存在待验证的purchase对象，同一商品有待验证的订单则直接返回状态
        if (mValidatorPurchase != null && !mValidatorPurchase.isEmpty()) {
            for (Purchase purchase : mValidatorPurchase) {
                String appSkuId = purchase.getProducts().get(0);
                if (appSkuId.equals(skuid)) {
                    // The error path reads mCurrentPurchaseSkuId, which was just set, so the
                    // message names this product with code 210.
                    sendPurchaseResultWithSDKValidation(null, IabResult.ValidationFailed);
                    return;
                }
            }
        }
        //2.检测是否查询到商品详情
        if (isProductDetailsSupported()) {
            // Null when the details sync has not finished or the id is unknown for this type; both
            // cases send Other (400).
            ProductDetails skuDetails = getProductDetails(skuid, itemType);
            if (skuDetails == null) {
                Log.e(LOG_TAG, "Unknown SKU " + skuid + " For Purchase.");
                sendPurchaseResultWithSDKValidation(null, IabResult.Other);
                return;
            }
            // Cached before launch so that onQueryPurchasesFinished can recover a purchase whose
            // flow result never came back.
            ValidatorPurchase.cachePurchaseID(mCurrentPurchaseSkuId);
            Runnable purchaseFlowRequest = () -> {
                Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkuid != null));
                // Each flow carries exactly one product's details; setIsOfferPersonalized(true)
                // marks the offered price as personalized.
                BillingFlowParams.Builder BuilderParams = BillingFlowParams.newBuilder().setIsOfferPersonalized(true);
                BillingFlowParams billingFlowParams = BuilderParams.setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(skuDetails)
                                        .build()
                        )).build();

                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            };
            InitBillingClient.getInstance().executeServiceRequest(purchaseFlowRequest);   //交给BillingClient执行
        } else {
            SkuDetails skuDetails = getSkuDetails(skuid, itemType);
            if (skuDetails == null) {
                Log.e(LOG_TAG, "Unknown SKU " + skuid + " For Purchase.");
                sendPurchaseResultWithSDKValidation(null, IabResult.Other);
                return;
            }
            ValidatorPurchase.cachePurchaseID(mCurrentPurchaseSkuId);
            Runnable purchaseFlowRequest = () -> {
                Log.d(LOG_TAG, "Launching in-app purchase flow. Replace old SKU? " + (oldSkuid != null));

                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                mBillingClient.launchBillingFlow(mActivity, billingFlowParams);
            };
            InitBillingClient.getInstance().executeServiceRequest(purchaseFlowRequest);
        }
    }

    /**
     * The reply goes to the in-app map or the subscription map by phase. An OK reply with an empty
     * list still moves the phase forward. A failure clears both ProductDetails maps and resets the
     * phase without retrying, so the next startQuery loads the details again.
     */
    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
        Log.d(LOG_TAG, "onProductDetailsResponse()-----ProductDetails");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (mSkuDetailsSyncStatus == SkuSyncStatus.SKU_SYNC_NOT_STARTED) { //第一轮商品详情查询，本次为消耗品
                for (ProductDetails skuDetail : productDetailsList) {
                    Log.d(LOG_TAG, "InApp Sku Detail : " + skuDetail);
                    mInAppProductDetailsMap.put(skuDetail.getProductId(), skuDetail);
                }
                // Chains the subscription query when subscriptions exist; otherwise details are
                // complete.
                if (mOriginalSubsSkuList.size() > 0) {
                    mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_INAPP_FINISHED; //继续查询订阅商品
                    querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this, this);
                } else {
                    mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_SUBS_FINISHED; //到这里，说明已经完成的所有商品的查询
                    // The details are written to the local cache before the purchase query; the
                    // same finishing pair appears in four places.
                    LocalIabInfoUtils.writeCacheIabFile(mActivity, isProductDetailsSupported(), mInAppProductDetailsMap, mSubsProductDetailsMap, mInAppSkuDetailsMap, mSubsSkuDetailsMap);
                    queryPurchases(false); //查询所有的交易订单
                }
            } else if (mSkuDetailsSyncStatus == SkuSyncStatus.SKU_SYNC_INAPP_FINISHED) {  //之前已经查询过INApp，此次为订阅商品
                for (ProductDetails skuDetail : productDetailsList) {
                    Log.d(LOG_TAG, "Subscription Sku Detail : " + skuDetail);
                    mSubsProductDetailsMap.put(skuDetail.getProductId(), skuDetail);
                }
                mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_SUBS_FINISHED; //全部商品详情查询完成
                LocalIabInfoUtils.writeCacheIabFile(mActivity, isProductDetailsSupported(), mInAppProductDetailsMap, mSubsProductDetailsMap, mInAppSkuDetailsMap, mSubsSkuDetailsMap);
                queryPurchases(false);
            }

        } else {
            Log.d(LOG_TAG, "QUERY SKU Detail Failed. Status Code : " + billingResult.getResponseCode() + ". Message : " + billingResult.getDebugMessage() + ". Phase : " + mSkuDetailsSyncStatus);
            mInAppProductDetailsMap.clear();
            mSubsProductDetailsMap.clear();
            mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_NOT_STARTED;//重置状态，以便重新查询
        }
    }


    /**
     * Mirrors onProductDetailsResponse for the older API, with one difference: an empty or null
     * in-app reply returns without changing the phase, so no purchase query follows from this
     * path.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
        Log.d(LOG_TAG, "onSkuDetailsResponse()-----SkuDetails");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (mSkuDetailsSyncStatus == SkuSyncStatus.SKU_SYNC_NOT_STARTED) { //第一轮商品详情查询，本次为消耗品
                if (list == null || list.size() == 0) {
                    return;
                }
                for (SkuDetails skuDetail : list) {
                    Log.d(LOG_TAG, "InApp Sku Detail : " + skuDetail);
                    mInAppSkuDetailsMap.put(skuDetail.getSku(), skuDetail);
                }

                if (!mOriginalSubsSkuList.isEmpty()) {
                    mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_INAPP_FINISHED; //继续查询订阅商品
                    querySkuDetailsAsync(BillingClient.SkuType.SUBS, mOriginalSubsSkuList, this, this);
                } else {
                    mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_SUBS_FINISHED; //到这里，说明已经完成的所有商品的查询
                    LocalIabInfoUtils.writeCacheIabFile(mActivity, isProductDetailsSupported(), mInAppProductDetailsMap, mSubsProductDetailsMap, mInAppSkuDetailsMap, mSubsSkuDetailsMap);
                    queryPurchases(false); //查询所有的交易订单
                }
            } else if (mSkuDetailsSyncStatus == SkuSyncStatus.SKU_SYNC_INAPP_FINISHED) {  //之前已经查询过INApp，此次为订阅商品
                for (SkuDetails skuDetail : list) {
                    Log.d(LOG_TAG, "Subscription Sku Detail : " + skuDetail);
                    mSubsSkuDetailsMap.put(skuDetail.getSku(), skuDetail);
                }
                mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_SUBS_FINISHED; //全部商品详情查询完成
                LocalIabInfoUtils.writeCacheIabFile(mActivity, isProductDetailsSupported(), mInAppProductDetailsMap, mSubsProductDetailsMap, mInAppSkuDetailsMap, mSubsSkuDetailsMap);
                queryPurchases(false);
            }
        } else {
            Log.d(LOG_TAG, "QUERY SKU Detail Failed. Status Code : " + billingResult.getResponseCode() + ". Message : " + billingResult.getDebugMessage() + ". Phase : " + mSkuDetailsSyncStatus);
            mInAppSkuDetailsMap.clear();
            mSubsSkuDetailsMap.clear();
            mSkuDetailsSyncStatus = SkuSyncStatus.SKU_SYNC_NOT_STARTED;//重置状态，以便重新查询
        }
    }

    /**
     * Handles purchase flow results. The cached purchase id is cleared first because a result did
     * arrive. OK validates each purchase; an already-owned non-consumable alerts and reports
     * RepeatedPurchase (1); an already-owned consumable reports 1 and re-queries with consumption;
     * any other code alerts and reports UserCancelled (100) or Other (400).
     */
    public PurchasesUpdatedListener mPurchasesUpdatedListener = (billingResult, purchases) -> {
        ValidatorPurchase.cachePurchaseID("");
        Log.d(LOG_TAG, "Purchase Result - Code : " + billingResult.getResponseCode() + ", Message : " + billingResult.getDebugMessage());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the OK branch reads the purchases list.
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (!mOriginalConsumableSkuList.contains(mCurrentPurchaseSkuId)) {
                String title = mActivity.getString(R.string.purchase_success_title);
                String msg = mActivity.getString(R.string.purchase_owned_msg);
                LBMaxUtil.alert(mActivity, title, msg);
                sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase);
            } else {
                //消耗品已拥有：先查询库存并消耗
                sendPurchaseResultWithSDKValidation(null, IabResult.RepeatedPurchase);
                queryPurchases(true);
            }
        } else {
            String title = mActivity.getString(R.string.purchase_fail_title);
            String msg = mActivity.getString(R.string.purchase_fail_msg);
            LBMaxUtil.alert(mActivity, title, msg);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                sendPurchaseResultWithSDKValidation(null, IabResult.UserCancelled);
            } else {
                sendPurchaseResultWithSDKValidation(null, IabResult.Other);
            }
        }
    };

    /**
     * Caches the order id when it is present. For each product id of a PURCHASED purchase it
     * appends the purchase to the stack and starts validation, so a purchase with two ids is
     * appended and validated twice; other states are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(LOG_TAG, "Got a verified purchase: " + purchase);
        if (!TextUtils.isEmpty(purchase.getOrderId())) {
            ValidatorPurchase.cacheUnValidatePurchaseID(purchase.getOrderId());     //进入本地缓存
        }
        for (String skuId : purchase.getProducts()) {
            Log.d(LOG_TAG, "handlePurchase skuId is:" + skuId);
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                mValidatorPurchase.add(purchase);
                isOriginalEntitlement = false;
                fenvabexGoogleServices(purchase.getPackageName(), skuId, purchase.getPurchaseToken());  //送libii google服务器验证
            } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) { //暂未处理
            }
        }
    }

    // 送交libii google服务器验证，返回后再根据结果调用unity脚本
    private void fenvabexGoogleServices(String packageName, String purchaseID, String purchaseToken) {
        String usrType = "";
        float amount = 0.0f;
        if (isProductDetailsSupported()) {
            // The in-app maps are consulted first, then the subscription maps; a subscription is
            // priced from the first pricing phase of its first offer. An id missing from all of
            // them returns here without server validation and without any callback to Unity.
            ProductDetails productDetail = mInAppProductDetailsMap.get(purchaseID);
            long microsAmount;
            if (productDetail != null) {
                usrType = productDetail.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();//货币类型
                microsAmount = productDetail.getOneTimePurchaseOfferDetails().getPriceAmountMicros();//当地货币金额,单位百万分之一
            } else {
                productDetail = mSubsProductDetailsMap.get(purchaseID);
                if (productDetail == null) return;
                ProductDetails.PricingPhase pricingPhase = productDetail.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                usrType = pricingPhase.getPriceCurrencyCode();
                microsAmount = pricingPhase.getPriceAmountMicros();
            }
            // Micros become units, for example 1990000 micros gives 1.99; the float keeps the
            // currency code's own units.
            amount = microsAmount / 1000000F;
        } else {
            // The older API prefers the in-app map; an id found in neither map returns with no
            // validation and no callback.
            SkuDetails skuDetail = mInAppSkuDetailsMap.containsKey(purchaseID) ? mInAppSkuDetailsMap.get(purchaseID) : mSubsSkuDetailsMap.get(purchaseID);
            if (skuDetail == null) return;
            usrType = skuDetail.getPriceCurrencyCode();//货币
            long microsAmount = skuDetail.getPriceAmountMicros();//金额
            amount = microsAmount / 1000000F;
        }

        Log.d(LOG_TAG, "originalCurrency:" + usrType + " ;originalAmount:" + amount);

        ValidatorPurchase.fenvabexGoogleServices(packageName, purchaseID, purchaseToken, usrType, amount, new ValidatorCallback() {
            @Override
            public void onSuccess(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // The inner object is parsed from the string value of "data", so every later
                    // key is read from that inner object.
                    json = new JSONObject(json.getString("data"));
                    int purchaseStatus = json.getInt("purchaseStatus");     // 0, 10 - success

                    // The check looks at the raw body but the read uses the inner object, so a key
                    // found only in the outer object makes getString throw, and the result becomes
                    // ValidationFailed.
                    if (data.contains("usdAmount")) {
                        usdAmount = json.getString("usdAmount");
                        Log.d(LOG_TAG, "usdAmount:" + usdAmount);
                    }
                    if (data.contains("purchaseUnix")) {
                        purchaseUnix = json.getString("purchaseUnix");
                        Log.d(LOG_TAG, "purchaseUnix:" + purchaseUnix);
                    }

                    // Status 10 is a success as well, but handlePurchaseLocal skips the tracking
                    // event for it.
                    if (purchaseStatus == 0 || purchaseStatus == 10) {
                        handlePurchaseLocal(IabResult.Success, purchaseStatus);
                    } else if (purchaseStatus == -1 || purchaseStatus == 1 || purchaseStatus == 11) {
                        handlePurchaseLocal(IabResult.InvalidReceipt, purchaseStatus);
                    } else {
                        handlePurchaseLocal(IabResult.ValidationFailed, purchaseStatus);
                    }
                } catch (JSONException exception) {
                    Log.d(LOG_TAG, "Google Validate onSuccess JSON exception:" + exception.getMessage());
                    handlePurchaseLocal(IabResult.ValidationFailed, -1);
                    exception.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                handlePurchaseLocal(IabResult.ValidationFailed, -1);
            }
        });
    }

    // 根据libii google服务器结果，调用unity脚本
    private void handlePurchaseLocal(IabResult result, int purchaseStatus) {
        String skuId = "";
        if (isOriginalEntitlement) {
            if (mValidatorOnOriginal.isEmpty()) {
                // An empty queue ends silently, without any callback.
                return;
            }
            Purchase purchase = mValidatorOnOriginal.get(0);
            skuId = purchase.getProducts().get(0);
            if (result == IabResult.Success || result == IabResult.InvalidReceipt) {
                ValidatorPurchase.removeUnValidatePurchaseID(purchase.getOrderId());    //删除缓存List
            }
            if (result == IabResult.Success && mIabJniCallback != null) {
                mOwnedEntitlements.add(skuId);
                StringBuilder output = new StringBuilder();
                // For example, "12100##@##skuA##@##0.99"; the USD amount and the purchase time are
                // appended only when they are non-empty.
                output.append(IabCallbackAction.SyncFinished.value)
                        .append(IabJniParamSeparator)
                        .append(skuId);
                if (!TextUtils.isEmpty(usdAmount)) {
                    output.append(IabJniParamSeparator)
                            .append(usdAmount);
                }
                if (!TextUtils.isEmpty(purchaseUnix)) {
                    output.append(IabJniParamSeparator)
                            .append(purchaseUnix);
                }
                mIabJniCallback.callIabCSharpFunc(output.toString());
                Log.d(LOG_TAG, "Owned Entitlements : " + output.toString());
            }
            if (result == IabResult.InvalidReceipt) { //无效订单
                consumeAsync(purchase);
            }
            // The head is removed for every result, so a ValidationFailed entitlement is not
            // retried until the next startup query finds it again.
            mValidatorOnOriginal.remove(0);
        } else {
            // 没有待验证的订单
            if (mValidatorPurchase.isEmpty()) {
                Log.d(LOG_TAG, "Validator Purchase List is null..");
                return;
            }
            Purchase purchase = mValidatorPurchase.get(mValidatorPurchase.size() - 1);
            skuId = purchase.getProducts().get(0);
            Log.d(LOG_TAG, "Validation Over Purchase Id is:" + purchase.getOrderId());
            // On ValidationFailed only entitlements leave the stack; other products stay queued,
            // so validateUnfinishedTransaction can retry them and initiatePurchaseFlow refuses to
            // buy the same product again.
            if (result == IabResult.ValidationFailed) {
                if (mOriginalEntitlementSkuList.contains(purchase.getProducts().get(0))) {
                    Log.d(LOG_TAG, "del purchase in no ads..");        //验证失败，从待验证列表删除
                    mValidatorPurchase.remove(mValidatorPurchase.size() - 1);
                }
            } else if (result == IabResult.Success) {
                // Status 10 still counts as Success but sends no tracking event.
                if (purchaseStatus != 10) {
                    sendAfAction(skuId, purchase); // appsflyer_af_purchase tracker
                }
                mValidatorPurchase.remove(mValidatorPurchase.size() - 1);    //本次订单处理完毕，删除
                WJUtils.sendMessageToCpp(_ACTION_APPSFLYER_PURCHASE_VALIDATOR, 0, skuId);
                ValidatorPurchase.removeUnValidatePurchaseID(purchase.getOrderId());     //删除缓存订单
                // Lets the consume-mode query started by finishTransaction consume this product.
                mCurrentValidationPurchaseSkuId = skuId;
            } else { //无效订单：删除并消耗
                mValidatorPurchase.remove(mValidatorPurchase.size() - 1);//本次订单处理完毕，删除
                ValidatorPurchase.removeUnValidatePurchaseID(purchase.getOrderId());    //删除缓存订单
                // An invalid receipt is consumed whatever its category, so a consumable can be
                // bought again.
                consumeAsync(purchase);
            }
            // The category comes from the local lists; any other id takes the subscription path.
            if (mOriginalConsumableSkuList.contains(skuId)) { //消耗品
                handleConsumablePurchase(purchase, skuId, result);
            } else if (mOriginalEntitlementSkuList.contains(skuId)) {  //确权item (去广告)
                handleEntitlementPurchase(purchase, skuId, result);
            } else {   //订阅
                handleSubscriptionPurchase(purchase, skuId, result);
            }
        }
    }

    /**
     * Reports the result only for a PURCHASED purchase; consumption waits for finishTransaction.
     */
    private void handleConsumablePurchase(Purchase purchase, String skuId, IabResult result) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            sendPurchaseResultWithSDKValidation(purchase, result);
        }
    }

    /**
     * Same reporting as for consumables; acknowledgement of entitlements happens in
     * onQueryPurchasesFinished.
     */
    private void handleEntitlementPurchase(Purchase purchase, String skuId, IabResult result) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            sendPurchaseResultWithSDKValidation(purchase, result);
        }
    }

    /**
     * On Success it stores the expiry time and reports RepeatedPurchase (1) instead of Success;
     * other results pass through. It acknowledges an unacknowledged purchase whatever the
     * validation result.
     */
    private void handleSubscriptionPurchase(Purchase purchase, String skuId, IabResult result) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (result == IabResult.Success) {
                calcSubscriptionExpiryTime(purchase, skuId);//订阅时，需要计算过期时间
            }
            sendPurchaseResultWithSDKValidation(purchase, result == IabResult.Success ? IabResult.RepeatedPurchase : result);
            if (false == purchase.isAcknowledged()) {
                acknowledgeAsync(purchase);
            }
        }
    }

    /**
     * A Success without a purchase, or a missing callback, is dropped with a warning. A Success
     * sends one message per product id: 12110, 0, the id, the public key, the original JSON, the
     * signature, the token, the USD amount (even when empty) and an optional purchase time. Any
     * other result sends the action, the code and mCurrentPurchaseSkuId, which string
     * concatenation turns into "null" if it was never set.
     */
    public void sendPurchaseResultWithSDKValidation(Purchase purchase, IabResult result) {
        if (result == IabResult.Success && purchase == null) {
            Log.w(LOG_TAG, "Iab Result is Successful but Purchase is null");
            return;
        } else if (mIabJniCallback == null) {
            Log.w(LOG_TAG, "Unity Callback is not set.");
            return;
        }
        if (result == IabResult.Success) {
            for (String skuId : purchase.getProducts()) {
                Log.d(LOG_TAG, "CallBack skuId is:" + skuId);
                StringBuilder output = new StringBuilder();
                output.append(IabCallbackAction.PurchaseFinished.value) //序列化
                        .append(IabJniParamSeparator)
                        .append(IabResult.Success.value)
                        .append(IabJniParamSeparator)
                        .append(skuId)
                        .append(IabJniParamSeparator)
                        .append(BASE_64_ENCODED_PUBLIC_KEY) //for unity's validation
                        .append(IabJniParamSeparator)
                        .append(purchase.getOriginalJson())
                        .append(IabJniParamSeparator)
                        .append(purchase.getSignature())
                        .append(IabJniParamSeparator)
                        .append(purchase.getPurchaseToken())
                        .append(IabJniParamSeparator)
                        .append(usdAmount);
                if (!TextUtils.isEmpty(purchaseUnix)) {
                    output.append(IabJniParamSeparator)
                            .append(purchaseUnix);
                }
                mIabJniCallback.callIabCSharpFunc(output.toString());
            }
        } else {
            //错误则返回商品业务Id
            int unityAction = IabCallbackAction.PurchaseFinished.value;
            int unityResult = result.value;
            String skuId = mCurrentPurchaseSkuId;
            mIabJniCallback.callIabCSharpFunc(unityAction + IabJniParamSeparator + unityResult + IabJniParamSeparator + skuId);
        }
    }

    // 同步已拥有的确权商品
    public void syncIabInfo() {
        if (!mQueryOnStartUpFinished) return;

        String ownedEntitlements;
        if (!mOwnedEntitlements.isEmpty()) {
            StringBuffer sb = new StringBuffer();
            for (String skuid : mOwnedEntitlements) {
                sb.append(skuid).append("|||");
            }
            ownedEntitlements = sb.substring(0, sb.length() - 3);
            LBMaxUtil.writeSharedPreferences(mActivity, OWNED_ENTITILEMENT_KEY, ownedEntitlements);
        } else {
            ownedEntitlements = "NoEntitlement";   //本地无已拥有的确权商品
        }

        if (mIabJniCallback != null) {
            StringBuilder output = new StringBuilder();
            output.append(IabCallbackAction.SyncFinished.value)
                    .append(IabJniParamSeparator)
                    .append(ownedEntitlements);
            mIabJniCallback.callIabCSharpFunc(output.toString());
            Log.d(LOG_TAG, "Owned Entitlements : " + output.toString());
        }
    }

    /**
     * Skips a token that already has a consume in flight; the response listener removes the token
     * whatever the result, so a failed consume can be requested again.
     */
    public void consumeAsync(final Purchase purchase) {
        final String purchaseToken = purchase.getPurchaseToken();
        if (mTokensToBeConsumed == null) {
            mTokensToBeConsumed = new HashSet<>();
        } else if (mTokensToBeConsumed.contains(purchaseToken)) {
            Log.i(LOG_TAG, "Token was already scheduled to be consumed - skipping...");
            return;
        }
        mTokensToBeConsumed.add(purchaseToken);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(consumeParams, mConsumeResponseListener);
            }
        };
        InitBillingClient.getInstance().executeServiceRequest(runnable);  // 异步请求
    }

    private final ConsumeResponseListener mConsumeResponseListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String s) {
            Log.i(LOG_TAG, "Purchase Successfully Consumed : " + s);
            // Removal happens for any result code, including failures.
            mTokensToBeConsumed.remove(s);
        }
    };

    /**
     * Unlike consumeAsync, it does not track tokens, so repeated calls send repeated requests; the
     * result is only logged.
     */
    public void acknowledgeAsync(final Purchase purchase) {
        final String purchaseToken = purchase.getPurchaseToken();
        Runnable acknowdgeRequest = new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchaseToken)
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        mAcknowledgePurchaseResponseListener);
            }
        };

        InitBillingClient.getInstance().executeServiceRequest(acknowdgeRequest);

    }

    private final AcknowledgePurchaseResponseListener mAcknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(LOG_TAG, "Acknowledge Purchase Result : " + billingResult.getResponseCode());
        }
    };


    /**
     * Needs mBillingClient to be set, because unlike isProductDetailsSupported it has no null
     * check.
     */
    public boolean areSubscriptionsSupported() {
        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "areSubscriptionsSupported() got an error response: " + billingResult.getResponseCode());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Asks the client on every call instead of caching the answer; before startQuery it returns
     * false, so earlier lookups use the SkuDetails maps.
     */
    public boolean isProductDetailsSupported() {
        if (mBillingClient == null) return false;

        BillingResult billingResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    public void setIabJniCallback(BillingManager.IabJniCallbackInterface iabJniCallback) {
        mIabJniCallback = iabJniCallback;
    }

    public void enableConsumeEntitlementInTesting() {
        mConsumeEntitlementInTesting = true;
    }

    /**
     * 通过productid获取商品结构体
     */
    public SkuDetails getSkuDetails(String skuId, String itemType) {
        if (mSkuDetailsSyncStatus != SkuSyncStatus.SKU_SYNC_SUBS_FINISHED) {
            return null;
        }

        if (itemType.equals(BillingClient.SkuType.INAPP) && mInAppSkuDetailsMap.containsKey(skuId)) {
            return mInAppSkuDetailsMap.get(skuId);
        } else if (itemType.equals(BillingClient.SkuType.SUBS) && mSubsSkuDetailsMap.containsKey(skuId)) {
            return mSubsSkuDetailsMap.get(skuId);
        }
        return null;
    }

    /**
     * Same rules as getSkuDetails, for the ProductDetails maps.
     */
    public ProductDetails getProductDetails(String productId, String itemType) {
        if (mSkuDetailsSyncStatus != SkuSyncStatus.SKU_SYNC_SUBS_FINISHED) {
            return null;
        }

        if (itemType.equals(BillingClient.SkuType.INAPP) && mInAppProductDetailsMap.containsKey(productId)) {
            return mInAppProductDetailsMap.get(productId);
        } else if (itemType.equals(BillingClient.SkuType.SUBS) && mSubsProductDetailsMap.containsKey(productId)) {
            return mSubsProductDetailsMap.get(productId);
        }
        return null;
    }

    /**
     * Runs only when TPUtil.isApkInDebug reports false; it looks up the in-app maps, and any
     * exception is printed and dropped so that validation handling continues.
     */
    private void sendAfAction(String skuId, Purchase purchase) {
        try {
            if (!TPUtil.isApkInDebug(mActivity.getApplicationContext())) { //debug version disable
                if (isProductDetailsSupported()) {
                    ValidatorPurchase.afPurchaseEvent(mActivity, BASE_64_ENCODED_PUBLIC_KEY, mInAppProductDetailsMap.get(skuId), purchase, usdAmount);
                } else {
                    ValidatorPurchase.afPurchaseEvent(mActivity, BASE_64_ENCODED_PUBLIC_KEY, mInAppSkuDetailsMap.get(skuId), purchase, usdAmount);
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Picks the ProductDetails or SkuDetails subscription map by the same feature check used for
     * the queries.
     */
    private void calcSubscriptionExpiryTime(Purchase purchase, String skuId) {
        if (isProductDetailsSupported()) {
            LocalIabInfoUtils.calcSubscriptionExpiryTimeForProduct(mActivity, mSubsProductDetailsMap, purchase, skuId);
        } else {
            LocalIabInfoUtils.calcSubscriptionExpiryTime(mActivity, mSubsSkuDetailsMap, purchase, skuId);
        }
    }

    // user checks subs details
    public void checkSubscriptionStatus() {
        // Reads the stored expiry, defaulting to "0" if it was never written, and sends
        // "12200##@##" plus that value; it sends nothing without a callback.
        if (mIabJniCallback != null) {
            String expiryTime = LBMaxUtil.readSharedPreferences(mActivity, SUBS_EXPIRY_TIME_KEY, "0");
            mIabJniCallback.callIabCSharpFunc(IabCallbackAction.SubscriptionStatusChecked.value + IabJniParamSeparator + expiryTime);
        }
    }

    /**
     * Each callback forwards its purchases even on a bad response code, which is only logged, so
     * each callback that fires counts down the latch.
     */
    public class AsyncTaskExecutor {
        void executeAsyncTask(final String productType) {
            Runnable queryRequest = () -> mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(productType).build(), (billingResult, purchases) -> {
                        Log.i(LOG_TAG, "Querying " + productType + " result code: " + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(LOG_TAG, "Querying result code (" + billingResult.getResponseCode() + ") was bad - " + productType);
                        }

                        onAsyncTaskCompleted(purchases);
                    });

            InitBillingClient.getInstance().executeServiceRequest(queryRequest);
        }
    }

    /**
     * Appends before counting down, so the waiting thread sees both types' purchases once the
     * count reaches zero.
     */
    public void onAsyncTaskCompleted(List<Purchase> purchases) {
        queryPurchasesList.addAll(purchases);
        countDownLatch.countDown();
    }

    //////////////////////// Enums Zone Start ////////////////////////
    public enum SkuSyncStatus {
        /**
         * Declared in the order the details phases run.
         */
        SKU_SYNC_NOT_STARTED(0), SKU_SYNC_INAPP_FINISHED(1), SKU_SYNC_SUBS_FINISHED(2);

        private int value;

        SkuSyncStatus(int value) {
            this.value = value;
        }
    }

    public enum IabCallbackAction {
        /**
         * The value is the first field of every callback string.
         */
        SyncFinished(12100), PurchaseFinished(12110), SubscriptionStatusChecked(12200);

        private int value;

        IabCallbackAction(int value) {
            this.value = value;
        }
    }

    /**
     * The value is the second field of PurchaseFinished messages.
     */
    public enum IabResult {
        Success(0),
        RepeatedPurchase(1),
        UserCancelled(100),
        InvalidReceipt(200),                                    // purchaseStatus -1, 1, 11
        ValidationFailed(210),                                // 其他purchaseStatus或验证请求失败
        NoUnfinishedTransaction(220),
        InvalidSku(300),
        Other(400);

        private int value;

        IabResult(int value) {
            this.value = value;
        }
    }
    //////////////////////// Enums Zone End ////////////////////////
}

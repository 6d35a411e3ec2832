/*
 * Wraps the Play Billing client to load prices, restore the ad-removal state and run purchases for
 * product ids from a string array resource. initSelling must run first because it stores the
 * activity and callback, loads the ids and connects. Once the connection reports OK, getDetails
 * sends a price string to setPrices and whatIsPurchased reports through noAdsBuyed. buyItem and
 * subscribe record the chosen index and kind, and buy opens the purchase screen. Finished
 * purchases come back through the client listener to handlePurchase, which consumes or
 * acknowledges them and reports the recorded index through itemBuyed.
 */
package selling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.gardavan.gunsweaponsimulator.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SellingManager {

    private static SellingManager singleton;

    /**
     * Creates the instance on the first call, and later calls return that same object, so every
     * caller shares the fields below.
     */
    public static SellingManager getInstance() {
        if (singleton == null)
            singleton = new SellingManager();

        return singleton;
    }

    /**
     * Index into skuList of the item last passed to buyItem or subscribe, which itemBuyed reports
     * after a purchase completes; it stays -1 until one of them runs.
     */
    int currentItem = -1;
    private Activity mActivity;
    private ISelling iSelling;

    BillingClient billingClient;

    /**
     * Product ids from the sellingIds array. A caller's item number is a position in this array,
     * and the last entry is compared against owned purchases to decide the ad-removal state.
     */
    String[] skuList;

    /**
     * Set by the latest buyItem or subscribe call and read by handlePurchase, so it applies to
     * whichever purchase arrives next.
     */
    private boolean isConsumable = true;
    private boolean isSubscribe = false;

    /**
     * Built by getDetails from entries of the form price*position_ and only ever appended to here.
     */
    String allPrices = "";

    /**
     * Must run before any other method, because billingClient and skuList stay null until it does.
     */
    public void initSelling(Activity activity, ISelling iS) {
        mActivity = activity;
        iSelling = iS;

        skuList = activity.getResources().getStringArray(R.array.sellingIds);

        SetupBillingClient();
    }

    private void SetupBillingClient()
    {
        // Handles purchase updates from the purchase screen, but only an OK result with a non-null
        // list, so cancelled or failed purchases trigger no callback.
        billingClient = BillingClient
                .newBuilder(mActivity)
                .setListener((BillingResult result, @Nullable List<Purchase> list) ->
                {
                    if (result.getResponseCode() ==
                            BillingClient.BillingResponseCode.OK &&
                            list != null)
                    {
                        for (Purchase purchase : list)
                        {
                            handlePurchase(purchase);
                        }
                    }
                })
                .enablePendingPurchases(
                        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
                )
                .build();

        // The connection is asynchronous, and prices and owned items are queried only after setup
        // reports OK. On any other result, neither setPrices nor noAdsBuyed is called.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result)
            {
                if (result.getResponseCode() ==
                        BillingClient.BillingResponseCode.OK)
                {
                    getDetails();
                    whatIsPurchased();
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {

            }
        });
    }

    /**
     * Queries owned one-time purchases. An empty list or a failed query reports false. Otherwise,
     * each purchase that has a product reports true if its first id equals the last id in skuList
     * and false if not, so the last purchase in the list sets the final value.
     */
    void whatIsPurchased()
    {
        try
        {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            billingClient.queryPurchasesAsync(
                    params,
                    (result, list) -> {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
                        {
                            if (list.isEmpty())
                            {
                                iSelling.noAdsBuyed(false);
                            }
                            else
                            {
                                for (Purchase purchase : list)
                                {
                                    if (!purchase.getProducts().isEmpty())
                                    {
                                        String id = purchase.getProducts().get(0);
                                        Log.e("inAppSellingTest", "onPurchasesResponse: " + id);
                                        if (skuList[skuList.length - 1].equals(id))
                                            iSelling.noAdsBuyed(true);
                                        else
                                            iSelling.noAdsBuyed(false);
                                    }
                                }
                            }
                        }
                        else
                        {
                            iSelling.noAdsBuyed(false);
                        }
                    }
            );
        }
        catch (Exception e)
        {
            Log.e("inAppSellingTest", "whatIsPurchased: catch " + e.getMessage());
        }

    }

    /**
     * Looks up the single product first, because the purchase screen needs its ProductDetails. The
     * screen opens only on an OK result with at least one product; any other result is just
     * logged. The outcome arrives through the listener set in SetupBillingClient, not here.
     */
    private void buy(String id, String productType)
    {
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(id)
                                                .setProductType(productType)
                                                .build()
                                )
                        )
                        .build();

        // 1. Avval maʼlumotni olish
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) ->
                {
                    List<ProductDetails> productDetailsList =
                            productDetailsResult.getProductDetailsList();

                    if (billingResult.getResponseCode()
                            == BillingClient.BillingResponseCode.OK &&
                            !productDetailsList.isEmpty())
                    {

                        // мы имеем только 1 продукт, берём первый
                        ProductDetails productDetails = productDetailsList.get(0);

                        // 2. ProductDetailsParams yaratish
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                                Collections.singletonList(
                                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetails)
                                                .build()
                                );

                        // 3. BillingFlowParams yaratish
                        BillingFlowParams billingFlowParams =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                        // 4. Faqat shu yerdan launch qilinadi
                        billingClient.launchBillingFlow(
                                mActivity,
                                billingFlowParams
                        );
                    }
                    else
                    {
                        Log.e("SellingManager", "buy: failed, code: " + billingResult.getResponseCode());
                    }
                }
        );
    }

    /**
     * item is the index as a decimal string, so "2" buys skuList[2]. A non-numeric string throws
     * NumberFormatException, and an index outside skuList throws ArrayIndexOutOfBoundsException.
     * isConsum decides whether the purchase is consumed or only acknowledged.
     */
    public void buyItem(String item, boolean isConsum)
    {
        currentItem = Integer.parseInt(item);

        isConsumable = isConsum;
        isSubscribe = false;

        buy(skuList[currentItem], BillingClient.ProductType.INAPP);
    }

    /**
     * Uses the same index handling as buyItem, but queries a subscription and marks it
     * non-consumable, so the purchase is acknowledged rather than consumed.
     */
    public void subscribe(String item)
    {
        currentItem = Integer.parseInt(item);

        isConsumable = false;
        isSubscribe = true;

        buy(skuList[currentItem], BillingClient.ProductType.SUBS);
    }

    /**
     * Opens the store's subscription page for the id at that index and this app's package through
     * a VIEW intent.
     */
    public void cancelSubscribe(String item)
    {
        mActivity.startActivity(new Intent(
                "android.intent.action.VIEW",
                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" +
                        skuList[Integer.parseInt(item)] +
                        "&package=" +
                        mActivity.getApplicationContext().getPackageName())));
    }

    /**
     * Queries every id as a one-time product in one request. Each returned product with one-time
     * offer details appends its formatted price and its index; for example, 1.99 for the id at
     * index 2 adds 1.99*2_. The accumulated string then goes to setPrices in one call.
     */
    public void getDetails()
    {
        List<QueryProductDetailsParams.Product> productList=new ArrayList<>();
        for(String it: skuList)
        {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(it)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            );
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // 1. Avval maʼlumotni olish
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsResult) ->
                {
                    List<ProductDetails> productDetailsList =
                            productDetailsResult.getProductDetailsList();

                    if (billingResult.getResponseCode()
                            == BillingClient.BillingResponseCode.OK &&
                            !productDetailsList.isEmpty())
                    {
                        for(ProductDetails productDetails: productDetailsList)
                        {
                            if (productDetails.getOneTimePurchaseOfferDetails() != null)
                            {
                                String price = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                                // The position is found by id rather than by loop count, so
                                // skipped products do not shift the indexes.
                                int position = getItemPosition(productDetails.getProductId());

                                allPrices += (price + "*" + position + "_");

                                Log.e("pricesTest123", "onProductDetailsResponse: " + price + " - " + productDetails.getProductId() + " position: " + position);
                            }
                        }

                        iSelling.setPrices(allPrices);
                    }
                    else
                    {
                        Log.e("initSelling", "getDetails: failed, code: " + billingResult.getResponseCode());
                    }
                }
        );
    }

    /**
     * Searches linearly; an id not in skuList returns 0, the same as the first entry.
     */
    public int getItemPosition(String item)
    {
        for(int i=0; i<skuList.length; i++)
        {
            if(skuList[i].equals(item))
                return i;
        }
        return 0;
    }

    /**
     * isConsumable keeps its last value from buyItem or subscribe, and is true before either runs.
     */
    private void handlePurchase(Purchase purchase)
    {
        if (isConsumable)
        {
            consumePurchase(purchase);
        }
        else
        {
            acknowledgePurchase(purchase);
        }
    }

    /**
     * Skips pending and other non-purchased states. A successful consume reports currentItem as a
     * string, so index 3 reports "3".
     */
    void consumePurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
        {
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.consumeAsync(
                consumeParams,
                new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String token)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            iSelling.itemBuyed("" + currentItem);
                        }
                    }
                });
    }

    /**
     * Handles only completed purchases that are not yet acknowledged. Any other purchase is
     * ignored, and itemBuyed is not called for it.
     */
    void acknowledgePurchase(Purchase purchase)
    {
        if (purchase.getPurchaseState() ==
                Purchase.PurchaseState.PURCHASED &&
                !purchase.isAcknowledged())
        {

            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    new AcknowledgePurchaseResponseListener()
                    {
                        @Override
                        public void onAcknowledgePurchaseResponse(
                                @NonNull BillingResult billingResult)
                        {
                            if (billingResult.getResponseCode() ==
                                    BillingClient.BillingResponseCode.OK)
                            {
                                iSelling.itemBuyed("" + currentItem);
                            }
                        }
                    });
        }
    }
}

package com.valvoza.emailcommon.billingmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.valvoza.emailcommon.Device;
import com.valvoza.emailcommon.R;
import com.valvoza.emailcommon.parseimpl.ParseCouponHelper;
import com.valvoza.emailcommon.parseimpl.ParseHelper;
import com.valvoza.emailcommon.parseimpl.ParseTestoptionsMap;
import com.valvoza.emailcommon.utility.EmailAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogMF;
import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * Process-wide billing facade. It merges Play Store purchases, coupons, saved state and the grace
 * period into one feature check.
 */
public class BillingManager {
  private static final Logger LOG = Logger.getLogger(BillingManager.class);

  public interface OnBmSetupFinishedListener {
    void onStartSetupSuccess();

    void onStartSetupFailed(IabResult result);
  }

  public interface OnBmPurchaseFinishedListener {
    void onBmPurchaseFinished(IabResult result, Purchase info);

    void onBmAllreadyOwned();
  }

  /**
   * Created lazily under the class lock in getInstance. Later calls reuse the first instance and
   * ignore their context.
   */
  private static volatile BillingManager s_BillingManager = null;
  /**
   * Marks that no purchase flow is waiting for its result.
   */
  private static final int NONE = -1;

  private IabHelper mIabHelper = null;
  private boolean mIsInitilized = false;
  private HashSet<String> ownedFeatureList;

  private String mMailwiseID;
  private Inventory mInventory;
  private boolean inventoryQueryCompleted = false;
  private EmailAsyncTask.Tracker mTracker;

  private AuditAndStateTracker mAuditAndStateTracker;
  private Context mAppContext;
  protected boolean mInitInProgress = false;
  private ParseTestoptionsMap mParseTestOptionMap;
  private BillingGracePeriodManager mGracePeriodManager;

  /**
   * Shared handler for every inventory query. On failure it returns early, so
   * inventoryQueryCompleted and the cached features keep their previous values.
   */
  protected IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
      new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          LOG.debug("Query inventory finished.");

          if (result.isFailure()) {
            LogMF.warn(
                LOG,
                "Failed to query inventory - Repsonse Code:{0} , Message: {1} ",
                result.getResponse(),
                result.getMessage());
            return;
          }
          List<Purchase> purchaseList = inventory.getAllPurchases();
          if (null != purchaseList) {
            cachedOwnedFeatures(purchaseList);
          }
          // purchaseList may be null here. The cached feature set is then left unchanged.
          getAuditAndStateTracker().reportPurchasesState(mMailwiseID, purchaseList);
          mInventory = inventory;

          clearOldProductItemsFromLocalStateAsyncTask(mTracker);

          // Set last, after the feature set and inventory are assigned. Once it is true,
          // isFeatureEnabledInternal stops consulting the saved state.
          inventoryQueryCompleted = true;
        }

        // Rebuilds the set from scratch on each query. Features whose purchase is no longer in
        // state 0 drop out. The set is persisted so the next start can answer before its own query
        // returns.
        private void cachedOwnedFeatures(List<Purchase> purchaseList) {
          ParseHelper.initParseIfNeededSkipLogin(mAppContext);
          ownedFeatureList = new HashSet<String>();
          for (Purchase pur : purchaseList) {
              // purchase state 0 means purchased
              if (pur.getPurchaseState() == 0) {
                List<String> featuresOfSubscription =
                    mParseTestOptionMap.getFeaturesByProduct(pur.getSku());
                if (null != featuresOfSubscription) {
                  ownedFeatureList.addAll(featuresOfSubscription);
                }
              }
          }
          // persist feature list
          mAuditAndStateTracker.saveOwnedFeaturesState(ownedFeatureList);
        }
      };
  private long mLastUnreturnedPurchaseFlow = NONE;

  private BillingManager(Context appContext) {
    mAuditAndStateTracker = AuditAndStateTracker.getInstance(appContext);
    // Keeps the application context, so a passed Activity is not stored here.
    mAppContext = appContext.getApplicationContext();
    mParseTestOptionMap = ParseTestoptionsMap.getInst(appContext);
    mGracePeriodManager = BillingGracePeriodManager.getInstance(appContext);
  }

  /**
   * Get an instance of the BillingManager
   *
   * <p>!! This is not initialized, you need to call #{@link #initIfNeeded(Context,
   * EmailAsyncTask.Tracker, OnBmSetupFinishedListener)} to initialize the object !!
   *
   * @return BillingManager
   */
  public static synchronized BillingManager getInstance(Context appContext) {
    if (null == s_BillingManager) {
      s_BillingManager = new BillingManager(appContext);
    }

    return s_BillingManager;
  }

  /**
   * Get instance and initialize it if needed.
   *
   * <p>BillingManager will contact play-store service (asyncrounusly) for latest purchse state.
   *
   * @return bilingManger instance
   */
  public static synchronized BillingManager getInstanceAndInitIfNeeded(Context appContext) {
    // Synchronized on the class while initIfNeeded also locks the instance. Setup itself runs
    // asynchronously after both locks are released.
    BillingManager bm = getInstance(appContext);
    bm.initIfNeeded(appContext, null, null);
    return bm;
  }

  /**
   * init BillingManager and connect to googlePlay service
   *
   * @param context
   * @param trk
   * @param sfl
   */
  public void initIfNeeded(
      final Context context, EmailAsyncTask.Tracker trk, final OnBmSetupFinishedListener sfl) {
    synchronized (this) {
      // A null listener is replaced by a no-op one. The lock is reentrant, so the recursive call
      // does not block.
      if (null == sfl) {
        initIfNeeded(context, trk, getEmptyListener());
        return;
      } else if (mInitInProgress) {
        sfl.onStartSetupFailed(billingInProccesResult());
        return;
      } else if (false == mIsInitilized) {
        mInitInProgress = true;
        mIabHelper = new IabHelper(context, LicensingInAppBilling.getLicense());

        try {
          // Used as the purchase payload and the audit ID. It falls back to "Unknown" so neither
          // is null.
          mMailwiseID = Device.getDeviceId(mAppContext);
        } catch (IOException e) {
          mMailwiseID = "Unknown";
          LOG.error("Can't retrive mailwise ID", e);
        }
        // Only the tracker from the call that starts setup is kept. Later callers' trackers are
        // ignored.
        mTracker = trk;
        mIabHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        LOG.debug("Starting setup.");
        mIabHelper.startSetup(
            new IabHelper.OnIabSetupFinishedListener() {
              public void onIabSetupFinished(IabResult result) {
                LOG.debug("Setup finished.");
                // Clearing the flag lets a later call retry setup from scratch.
                if (!result.isSuccess()) {
                  sfl.onStartSetupFailed(result);
                  mInitInProgress = false;
                  return;
                }
                LOG.debug("Setup successful. Querying inventory.");
                try {
                  mIabHelper.queryInventoryAsync(
                      new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {

                          mGotInventoryListener.onQueryInventoryFinished(result, inv);
                          // Counts as initialized once the query callback runs, even if the query
                          // failed. In that case inventoryQueryCompleted stays false.
                          mIsInitilized = true;
                          // callback
                          sfl.onStartSetupSuccess();
                        }
                      });
                } catch (IabHelper.IabAsyncInProgressException e) {
                  e.printStackTrace();
                }
                mInitInProgress = false;
              }
            });
      } else {
        // Already initialized
        sfl.onStartSetupSuccess();
      }
    }
  }

  private OnBmSetupFinishedListener getEmptyListener() {
    return new OnBmSetupFinishedListener() {
      @Override
      public void onStartSetupSuccess() {}

      @Override
      public void onStartSetupFailed(IabResult result) {}
    };
  }

  private IabResult billingInProccesResult() {
    // Code -2000 tells callers that setup is already running.
    return new IabResult(-2000, "init in porgress");
  }

  public boolean isFeatureEnabled(String item) {
    boolean shouldFeatureEnabled = isFeatureEnabledInternal(item);
    if (mGracePeriodManager == null) {
      return shouldFeatureEnabled;
    } else {
      // The grace period manager may keep a feature on after ownership is lost. It receives the
      // raw answer and the item to decide.
      return mGracePeriodManager.getShouldFeatureEnabledAndUpdateGraceStatus(shouldFeatureEnabled, item);
    }
  }

  private boolean isFeatureEnabledInternal(String item) {

    // Coupons win over everything and are checked even before the Play Store answers.
    boolean isCouponEnabled = ParseCouponHelper.isFeatureCouponEnabled(mAppContext, item);
    if (isCouponEnabled) {
      return true;
    }

    if (inventoryQueryCompleted) {
      // After a completed query only live purchases count. A null set, left by a null purchase
      // list, answers false.
      if (null != ownedFeatureList) {
        return ownedFeatureList.contains(item);
      }
    } else {
      // Until a query succeeds, the state saved by the last successful query is used.
      if (mAuditAndStateTracker.isFeatureLastSavedStateOwned(item)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check if a specific item productID is enabled (by playstore service) False if: 1) no such
   * productId 2) not owned by play-store account (even if testoption allready exsist!) 3)
   * Null if the inventory is not loaded or ProductId is null.
   *
   * @param ProductId
   * @return Boolean
   */
  protected Boolean isProductIdEnabled(String ProductId) {
    // Returns three states: null means unknown (no inventory or no ID), false means not owned,
    // true means purchase state 0.
    if (null != mInventory && null != ProductId) {
      Purchase returnPurchase;
      returnPurchase = mInventory.getPurchase(ProductId);
      if (null != returnPurchase) {
        boolean returnValue;
        if (returnPurchase.getPurchaseState() == 0) {
          returnValue = true;
        } else returnValue = false;
        return returnValue;
      }
      return false;
    }
    return null;
  }

  /**
   * Get list of testoption & prices using playstore cache
   *
   * @param testoptionList List of testoptionsID to ask price for
   * @return Map of testoptionsID & product price, or null on failure
   */
  public HashMap<String, String> getTestoptionsPricesStrings(List<String> testoptionList) {
    String temp;
    List<String> productsIdsList = mParseTestOptionMap.getProductIdListFromTestOptions(testoptionList);
    HashMap<String, String> resultsList = new HashMap<String, String>();

    try {
      // Fills mInventory with details for the "inapp" products only. A nonzero response is thrown
      // so it is logged with the other failures.
      int response = mIabHelper.querySkuDetails("inapp", mInventory, productsIdsList);
      if(response != 0){
        LOG.error("Failed querySkuDetails");
        throw new IabException(response, "Failed querySkuDetails");
      }
      Map<String, SkuDetails> productDetailsMap = mInventory.getAllSkuDetails();
      if (productDetailsMap != null) {
        // Test options with no product ID or no returned details are left out of the map rather
        // than mapped to null.
        for (String testoptionId : testoptionList) {
          temp = mParseTestOptionMap.getProductIdByTestoptionID(testoptionId);
          if (null != temp) {
            SkuDetails productDetails = productDetailsMap.get(temp);
            if (productDetails != null) {
              resultsList.put(testoptionId, productDetails.getPrice());
            }
          }
        }
        // An empty map means the query succeeded but nothing had a price. null means the query
        // failed.
        return resultsList;
      }

    } catch (IabException e) {
      LOG.error("Failed getting items price from play store service" + e.getMessage(), e.getCause());
    } catch (RemoteException e) {
      LOG.error("Failed getting items price from play store service" + e.getMessage(), e.getCause());
    } catch (JSONException e) {
      LOG.error("Failed getting items price from play store service" + e.getMessage(), e.getCause());
    }
    return null;
  }

  /**
   * Determine if the user has been grantet privleged (free) licsence.
   *
   * @return true for IS_EXISTING_PRIVLAGED_USER or IS_PRIVILEGED_USER.
   */
  public static boolean isPrivalgedUser(Context c, BillingManager bm) {
    return bm.isFeatureEnabled("IS_EXISTING_PRIVLAGED_USER")
        || bm.isFeatureEnabled("IS_PRIVILEGED_USER");
  }

  public static boolean isExchangeUpgradedUser(Context c, BillingManager bm) {
    return bm.isFeatureEnabled("exchange_license") || isProOrPrivileged(c, bm);
  }

  public boolean isBookBlocked() {
    return isFeatureEnabled("MAILWISE_1");
  }

  /**
   * Determine if the user has the pro feature or is privileged.
   *
   * @return true for IS_PRO_USER or if isPrivalgedUser().
   */
  public static boolean isProOrPrivileged(Context c, BillingManager bm) {
    return bm.isFeatureEnabled("IS_PRO_USER") || BillingManager.isPrivalgedUser(c, bm);
  }

  /**
   * Delete all paying items from playstore service
   */
  public void clearAllPurchases() {
    // Consumes everything on the Play Store side first. The refresh that follows is asynchronous.
    mIabHelper.consumeAllOwnedItems();
    refreshPlaystorOwnedItems();
    clearOldProductItemsFromLocalStateAsyncTask(mTracker);
  }
/**
   * Buy a subscription for specified testoptionID item Testoptions and pass the rcRequest code in
   * order to identify the calling activity. If the feature is already enabled,
   * OnBmPurchaseFinishedListener#onBmAllreadyOwned is called instead.
   *
   * @param testoptionID - ID of the testoption use in order to buy a subcription
   * @param rcRequest
   * @param pfl
   * @throws BillingManagerDataAccessException
   */
  public void buyTestOption(
      Activity act,
      String testoptionID,
      int rcRequest,
      final OnBmPurchaseFinishedListener pfl)
      throws BillingManagerDataAccessException {
    Testoption testoptionObj =
        ParseTestoptionsMap.getInst(act).getTestoptionObjByTestoptionID(testoptionID);

    if (null == testoptionObj) {
      LOG.error("Item requested for purchase returned null and wasn't found in parse");
      // Code -2001 marks an unknown test option. No purchase flow is launched.
      pfl.onBmPurchaseFinished(new IabResult(-2001, "Can't find Item"), null);
      return;
    }
    //Check if already owned
    if(isFeatureEnabled(testoptionObj.getFeatureID())){
      LOG.warn("Item requested for purchase allready enabled");
      pfl.onBmAllreadyOwned();
      return;
    }
    //Launch the purchase flow.
    try {
      launchPurchaseFlow(
          act,
          testoptionObj.getProductId(),
          testoptionObj.getItemType(),
          pfl,
          mMailwiseID,
          rcRequest);
    } catch (IabHelper.IabAsyncInProgressException e) {
      e.printStackTrace();
    }
  }

  /**
   * Refresh purchases data
   */
  public void refreshPlaystorOwnedItems() {
    try {
      // Results arrive later in mGotInventoryListener. Callers cannot rely on updated state when
      // this returns.
      mIabHelper.queryInventoryAsync(mGotInventoryListener);
    } catch (IabHelper.IabAsyncInProgressException e1) {
      e1.printStackTrace();
    }
    LOG.debug("Setup successful. Querying inventory.");
  }
  
  /**
   * Query for products details and refresh purchases data
   * @param testOptions
   */
  public void loadProductDetailsAndRefreshOwnedItems(List<String> testOptions) {
    List<String> productsIdList = mParseTestOptionMap.getProductIdListFromTestOptions(testOptions);
    try {
      // true also fetches product details for productsIdList into the inventory along with the
      // purchases.
      mIabHelper.queryInventoryAsync(true, productsIdList, null, mGotInventoryListener);
    } catch (IabHelper.IabAsyncInProgressException e1) {
      e1.printStackTrace();
    }
    LOG.debug("Setup successful. Querying inventory.");
  }
  

  public void refreshCouponsList(){
    ParseCouponHelper.updateCouponListFromParse(mAppContext);
  }

  public void clearOldProductItemsFromLocalStateAsyncTask(EmailAsyncTask.Tracker tracker) {
    getAuditAndStateTracker().clearOldProductItemsFromLocalStateAsyncTask(tracker, mMailwiseID, this);
  }

  public void destroy() {
    // disposeWhenFinished lets a running async operation complete before the helper is released.
    if (null != mIabHelper) mIabHelper.disposeWhenFinished();
    mIabHelper = null;
  }

  /**
   * Launches purchase flow of the productID
   *
   * @param bmPurchaseFinished - listener notified when the purchase finishes
   * @throws IabHelper.IabAsyncInProgressException
   */
  private void launchPurchaseFlow(
      final Activity act,
      String productID,
      String ItemType,
      final OnBmPurchaseFinishedListener bmPurchaseFinished,
      String payLoadString,
      int rcRequest)
      throws IabHelper.IabAsyncInProgressException {
    // Ignore a new request if a previous purchase flow was launched less than a second ago
    // and has not returned yet
    if (NONE != mLastUnreturnedPurchaseFlow) {
      // Example: a flow launched at t=5000 ms drops a request at t=5600. A request at t=6000
      // proceeds because 5000+1000 is not greater than 6000. A dropped request never reaches the
      // listener.
      if (mLastUnreturnedPurchaseFlow + 1000 > System.currentTimeMillis()) {
        return;
      }
    }
    mLastUnreturnedPurchaseFlow = System.currentTimeMillis();

    mIabHelper.launchPurchaseFlow(
        act,
        productID,
        rcRequest,
        new IabHelper.OnIabPurchaseFinishedListener() {
          public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Cleared first so a new purchase can start right after any result, including a
            // failure.
            mLastUnreturnedPurchaseFlow = NONE;

            if (result.isSuccess()) {
              // report & save purchase event
              addPurchase(info);
            }
            // If purchase allready exsist report back
            if (result.isAllreadyOwned()) {
              addPurchase(info);
              bmPurchaseFinished.onBmAllreadyOwned();
            }

            bmPurchaseFinished.onBmPurchaseFinished(result, info);
          }
        },
        payLoadString);
  }

  /**
   * Only adds features and never removes them. The full set is rebuilt on the next inventory
   * query.
   */
  private void addPurchase(Purchase info) {    
    if(info == null){
        return;
    }
    
    String productId = info.getSku();
    if (productId != null) {
        List<String> productRelevantFeatures = mParseTestOptionMap.getFeaturesByProduct(productId);
        if(productRelevantFeatures != null && !productRelevantFeatures.isEmpty()){
            // add features to internal list
            if (ownedFeatureList == null) {
                ownedFeatureList = new HashSet<String>();
            }
            ownedFeatureList.addAll(productRelevantFeatures);
        }
    }
    
    getAuditAndStateTracker().reportPurchaseState(mMailwiseID, info);    
      
    if(mInventory != null) {
        mInventory.addPurchase(info);
    }
    // Persisted so isFeatureEnabledInternal sees the purchase even before an inventory query
    // completes.
    mAuditAndStateTracker.saveOwnedFeaturesState(ownedFeatureList);
}

  private AuditAndStateTracker getAuditAndStateTracker() {
    return AuditAndStateTracker.getInstance(mAppContext);
  }

  /**
   * Should be implemented on Activity's onActivityResult, in order to handle the StartIntent number
   * (RequestCode).
   *
   * @param requestCode
   * @param resultCode
   * @param data
   * @return True in case he had sent the right rquestCode.
   */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    // Must receive every onActivityResult call from the purchasing Activity, or the purchase
    // listener is never called.
    return mIabHelper.handleActivityResult(requestCode, resultCode, data);
  }

  /**
   * Questioning if the MailWise connected and ready on the billing issues.
   *
   * @return True in case it has been connected, else false.
   */
  public boolean isInitilized() {
    return mIsInitilized;
  }

  /**
   * Return a list of the owned features and the coupon activated features. Contains an error
   * string instead of the owned features if they were not loaded from the Play Store account.
   *
   * @return List os enabled features as String ArrayList.
   */
  public ArrayList<CharSequence> getCachedFeaturesCharArrayList() {
    ArrayList<CharSequence> result = new ArrayList<CharSequence>();
    if (null != ownedFeatureList) {
      result.addAll(ownedFeatureList);
    } else result.add(mAppContext.getString(R.string.feature_list_dialog_error_accessing_playstore_account));
    // coupon activated features:
    result.addAll(mAuditAndStateTracker.getCachedCouponsActiveFeatures());
    return result;
  }

  /**
   * @param context for shared-prefs access
   * @return Set<String> of the cached audit state
   */
  public static Set<String> getCachedAuditState(Context context) {
    return AuditAndStateTracker.getCachedAuditState(context);
  }

  public static void refreshPlayStoreItemsAndInitIfNeeded(Context appContext) {
    BillingManager bm = BillingManager.getInstanceAndInitIfNeeded(appContext);
    bm.refreshPlaystorOwnedItems();
  }
}

/*
 * Runs one header-bidding round per request: Amazon and OpenX bids are fetched in parallel when
 * configured, and only after both have answered are their keywords merged into a MoPub
 * interstitial load. The responded flags, keywords and prices are reset at the start of each round
 * and shared by the bid callbacks, requestIfReady and mopubRequest. MoPub listener callbacks then
 * drive the base adapter's success, error, expiry, click and dismiss reporting, while getAdPrice
 * and addInfoToEvent read the MoPub response info or the bid prices. adapterInit must run before
 * startNet, and startNet before request.
 */
package com.cyreno.advertising;

import android.os.Build;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.OXMInterstitialCustomEvent;
import com.elrilor.view.plugplay.bidder.BidReceivedHandler;
import com.elrilor.view.plugplay.bidder.BidderManager;
import com.elrilor.view.plugplay.bidder.BidderResponseContainer;
import com.elrilor.view.plugplay.errors.AdError;
import com.elrilor.view.plugplay.networking.parameters.AdCallParams;
import com.elrilor.view.plugplay.sdk.BFAConfiguration;
import com.elrilor.view.plugplay.sdk.BFAManagersResolver;
import com.elrilor.view.plugplay.sdk.deviceData.listeners.SDKInitListener;
import com.elrilor.view.plugplay.utils.logger.BFALogger;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MWBidderAdapter extends MWAdNetAdapter
	implements MoPubInterstitial.InterstitialAdListener, BidReceivedHandler, SDKInitListener {
	/**
	 * Per-instance flag; the static MWAdNetAdapter.amazonConfigured of the same name records that
	 * a usable source has already claimed Amazon, so a second Amazon source is rejected.
	 */
	private boolean amazonConfigured;
	/**
	 * Set when each bid path finishes, or at once when that bidder is off; requestIfReady proceeds
	 * only when both flags are true.
	 */
	private boolean amazonResponded;
	private String amazonApp;
	private String amazonSlot;
	private JSONArray amazonKeywordsPrices;
	private String amazonKeywords;
	private double amazonPrice;
	private boolean openxConfigured;
	private boolean openxResponded;
	/**
	 * Default host, kept when params have no openxdomain, because getString throws and the catch
	 * leaves it untouched.
	 */
	private String openxDomain = "mobile-d.openx.net";
	private BidderManager bidderManager;
	private BidderResponseContainer responseContainer;
	private String openxKeywords;
	private String openxhtml;
	private String openxriURL;
	private String openxrcURL;
	private boolean openxMRAID;
	private double openXPrice;
	/**
	 * Zero means a round with no bid keywords ends in requestError; any other value still loads
	 * MoPub without bid keywords.
	 */
	private int noBidAction;
	private MoPubInterstitial ad;
	private MWMoPubAdInfo info;
	
	/**
	 * An entry lacking keyword or price discards the whole table and turns Amazon off; a missing
	 * amazonprice array only leaves the table null, so findAmazonPrice derives no price.
	 */
	public void loadAmazonPrices(JSONObject params) {
		try {
			amazonKeywordsPrices = params.getJSONArray("amazonprice");
		} catch (Throwable t) {
			amazonKeywordsPrices = null;
		}
		if (amazonKeywordsPrices != null) {
			try {
				for (int i=0; i<amazonKeywordsPrices.length(); i++) {
					JSONObject o = amazonKeywordsPrices.getJSONObject(i);
					if (o.getString("keyword") == null || o.getString("price") == null) {
						amazonKeywordsPrices = null;
						amazonConfigured = false;
						controller.logConfigError("amazonprice invalid");
						return;
					}
				}
			} catch (Throwable t) {
				amazonKeywordsPrices = null;
				amazonConfigured = false;
				controller.logCriticalError("exception loadAmazonPrices", t);
			}
		}
	}
	
	public void adapterInit(JSONObject params) {
		netName = "Bidder";
		// A wrong length is only logged; the adapter stays usable.
		if (netID.length() != 32) {
			controller.logConfigError("netid may be the wrong length source: " + sourceName);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			unusable = true;
		} else {
			noBidAction = 0;
			try {noBidAction=params.getInt("nobidaction");} catch (Throwable t) {}

			amazonConfigured = false;
			try {
				amazonApp = params.getString("amazonapp");
				amazonSlot = params.getString("amazonslot");
			} catch (Throwable t) {}
			// Both amazonapp and amazonslot must be present, and Amazon also needs KitKat or
			// later.
			if (amazonApp != null && amazonSlot != null) amazonConfigured = true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) amazonConfigured = false;

			openxConfigured = false;
			try {
				openxDomain = params.getString("openxdomain");
			} catch (Throwable t) {}
			if (openxDomain != null) openxConfigured = true;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) openxConfigured = false;

			if (openxConfigured && controller.isNetDisabled("OpenX")) {
				openxConfigured = false;
				log("OpenX Disabled by Disable param");
			}

		    if (!amazonConfigured && !openxConfigured) {
				unusable = true;
		    	controller.logConfigError("Source=" + sourceName + ", Amazon or OpenX must be configured");					
			} else if (amazonConfigured && MWAdNetAdapter.amazonConfigured) {
				unusable = true;
		    	controller.logConfigError("Source=" + sourceName + ", An Amazon source is already configured");					
			} else {
				if (amazonConfigured) {
					if (controller.isNetDisabled("Amazon")) {
						amazonConfigured = false;
						log("Amazon Disabled by Disable param");
					} else {
						loadAmazonPrices(params);
					}
				}

				// The version mismatch is logged but does not make the adapter unusable.
				if (openxConfigured && !BFAConfiguration.getBidderVersion().equals("2.0.0")) {
			    	controller.logConfigError("Source=" + sourceName + ", OpenX sdk version mismatch: " + BFAConfiguration.getBidderVersion());					
				}

				if (!unusable) MWAdNetAdapter.amazonConfigured = amazonConfigured;
				checkUnity();
			}
		}
	}
	
	public boolean supportsBidder() {
		return true;
	}
	
	/**
	 * Reads the version by reflection, so a missing MoPub class or field yields Unknown instead of
	 * an exception.
	 */
	public String getSDKVersion() {
		String ret="Unknown";
		try {
			Class moPubClass = Class.forName("com.mopub.common.MoPub");
			Field field = moPubClass.getField("SDK_VERSION");
			ret = (String) field.get(moPubClass);
		} catch (Throwable t) {
		}
		return ret;
	}	

	public boolean startNet() {
		if (amazonConfigured) {
			AdRegistration.getInstance(amazonApp, activity);
			if (!AdRegistration.getVersion().equals("AmznDTBSDK-android-7.2"))
				controller.logConfigError("Source=" + sourceName + ", Amazon DTB version mismatch: " + AdRegistration.getVersion());
		}
		// The OpenX SDK is initialised only while isSDKInit is false, with INFO logging only when
		// controller logging is on.
		if (openxConfigured && !BFAConfiguration.isSDKInit) {
			if (MWAdNetController.logging) {
				BFAConfiguration.initSDK(activity, this, BFALogger.LogLevel.INFO);
			} else {
				BFAConfiguration.initSDK(activity, this, BFALogger.LogLevel.NONE);
			}
			BFAManagersResolver.getInstance().prepare(activity);
		}
		return true;
	}

	/**
	 * Prefers the charge price from the MoPub response info, falling back to the base price if it
	 * does not parse. Otherwise the higher bid wins: OpenX 1.25 against Amazon 0.80 gives 1.25,
	 * while a tie or two zeros falls back to the base price. No ready ad gives 0.
	 */
	@Override
	public double getAdPrice() {
		double price = 0;
		if (isAdReady()) {
			if (info != null && info.chargePrice != null) {
			    try {price = Double.parseDouble(info.chargePrice);} catch (Throwable t) {
			    	price = super.getAdPrice();
			    }
			} else {
				log("getAdPrice openXPrice=" + openXPrice + " amazonPrice=" + amazonPrice);
				if (openXPrice == 0 && amazonPrice == 0) {
					price = super.getAdPrice();
				} else if (openXPrice > amazonPrice) {
					price = openXPrice;
				} else if (amazonPrice > openXPrice) {
					price = amazonPrice;
				} else {
					price = super.getAdPrice();
				} 
			}
		}
		return price;
	}

	private void mopubRequest() {
		if (!enabled) {
			log("not enabled, not making request");
		} else {
			// Extends the deadman timer when under 10000 ms of it remain, since the MoPub load
			// only starts after the bid wait.
			long diff = System.currentTimeMillis() - requestStartTime;
			if (controller.deadmanTime - diff < 10000) extendDeadMan();
	
			if (ad == null) {
				ad = new MoPubInterstitial(activity, netID);
				ad.setInterstitialAdListener(this);
			}		
			// Clears the previous round's keywords before the new set is applied.
			ad.setKeywords("");
			
			// Keywords are joined with commas in the order Amazon, OpenX, then the adapter's own
			// keywords, so a, ox and k give a,ox,k.
			String apiKeywords = amazonKeywords;
			if (openxKeywords != null) {
				if (apiKeywords == null || apiKeywords.length() == 0) {
					apiKeywords = openxKeywords;
				} else {
					apiKeywords += ("," + openxKeywords);
				}
				// The OpenX creative reaches the MoPub custom event through local extras, and only
				// when OpenX returned keywords.
				Map<String, Object> localExtras = ad.getLocalExtras();
		        localExtras.put("OXhtml", openxhtml);
		        localExtras.put("OXriurl", openxriURL);
		        localExtras.put("OXismraid", openxMRAID);
		        localExtras.put("view", ad);
		        ad.setLocalExtras(localExtras);
			}
		    // With no bid keywords and noBidAction 0 the round fails without loading; otherwise
		    // MoPub loads, possibly with no keywords at all.
		    if (apiKeywords == null && noBidAction == 0) {
				requestError();
		    } else {
		    	if (keywords != null)
		    		 if (apiKeywords == null) apiKeywords = keywords;
		    		 else apiKeywords += ("," + keywords);		    	
		    	if (apiKeywords != null) ad.setKeywords(apiKeywords);
		    	ad.load();
		    }
		}
	}

	/**
	 * Each bid path calls this as it finishes, so the second caller starts the MoPub request; any
	 * exception from it becomes a request error.
	 */
	private void requestIfReady() {
		if (amazonResponded && openxResponded) {
		    if (amazonKeywords == null && openxKeywords == null && noBidAction == 0) {
				requestError();
		    } else {
		    	try {
		    		mopubRequest();
		    	} catch (Throwable t) {
					controller.logCriticalError("mopubRequest exception", t);
					requestError();
		    	}
		    }
		}
	}

	/**
	 * Clears the previous response info and both flags before the two bid requests, so a flag left
	 * from the last round cannot start MoPub early. Returns true at once; the outcome arrives
	 * through the callbacks.
	 */
	public boolean request()	{
		info = null;
		amazonResponded = false;
		openxResponded = false;
		requestAmazonBid();
		requestOpenXBid();
		return true;
	}

	public boolean isAdReady() {
		return ad == null ? false : ad.isReady();
	}

	/**
	 * setNoStartStop runs before show, and the result is true only if show reports success.
	 */
	public boolean display() {
		boolean displayed = false;
    	if (isAdReady()) {
    		controller.setNoStartStop();
    		if (ad.show()) displayed = true;
    	}
    	return displayed;
	}

	public String getAdResponseInfo() {
		return (info == null ? null : info.toString());
	}

	/**
	 * Adds nothing without response info; fullAdType wins over adType, and the bids appear only
	 * when above zero.
	 */
	public void addInfoToEvent(HashMap<String, Object> event) {
		if (info != null) {
			if (info.adDomain != null) event.put("advertiser", info.adDomain);		
			if (info.bidderName != null) event.put("bidder", info.bidderName);
			if (info.bidPrice != null) event.put("bid", info.bidPrice);
			if (info.chargePrice != null) event.put("price", info.chargePrice);
			if (info.fullAdType != null) event.put("adtype", info.fullAdType);
			else if (info.adType != null) event.put("adtype", info.adType);
			if (info.networkType != null) event.put("networktype", info.networkType);
		    if (amazonPrice > 0) event.put("amazonbid", String.valueOf(amazonPrice));
		    if (openXPrice > 0) event.put("openxbid", String.valueOf(openXPrice));
		}
	}

	/**
	 * The response info is looked up by netID after requestSuccess has run.
	 */
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		log("onInterstitialLoaded");
		requestSuccess();
		info = MWAdTrackMoPub.getResponse(netID);
	}

	public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
		log("onInterstitialFailed");
		// Expiry clears the in-progress flag and reports the ad as expired rather than failed; any
		// other error ends the request as failed.
		if (errorCode == MoPubErrorCode.EXPIRED) {
			if (requestInProgress) {
				log("expired with request in progress");
				requestInProgress = false;
			}
			if (ad != null) adExpired();			
		} else {
			requestError();
		}
	}

	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	public void onInterstitialClicked(MoPubInterstitial interstitial) {
		try {
			// The OpenX click is tracked only when the OpenX creative won, and OXWinner is then
			// cleared so a second click is not tracked; reportClick runs in every case.
			if (openxConfigured && openxKeywords != null && bidderManager != null && responseContainer != null) {
				if (OXMInterstitialCustomEvent.OXWinner) {
					log("reporting click to OpenX");
					responseContainer.trackClickOnce();
					OXMInterstitialCustomEvent.OXWinner = false;
				}
			}
		} catch (Throwable t) {
			controller.logCriticalError("OpenX click report exception", t);
		}
		reportClick();
	}

	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		adDismissed();
	}
	
	public void readCreativeId(String creativeId) {
		controller.logCriticalError("readCreativeId should not be called for this adapter type", null);
	}

	private void requestOpenXBid() {
		openxKeywords = null;
		openXPrice = 0;
		if (!openxConfigured) {
			openxResponded = true;
			requestIfReady();
		} else {
			// Clears the winner flag and last response so OpenX state from the previous round does
			// not carry over; the BidderManager is created once and reused.
			OXMInterstitialCustomEvent.OXWinner = false;
			responseContainer = null;
			if (bidderManager == null) bidderManager = new BidderManager(this);
			AdCallParams adCallParams = new AdCallParams();
			adCallParams.isInterstitial(true);
			adCallParams.supportsMRAIDVersion1(true);
			adCallParams.supportsMRAIDVersion2(true);    
			// The 4 passed here is the OpenX bid timeout in seconds. Either receiveBid or bidFail
			// must follow, or the MoPub request never starts.
			bidderManager.load(openxDomain, netID, 4, adCallParams);
		}
	}
			
    public void receiveBid(BidderResponseContainer bidderResponseContainer) {
    	try {
    		responseContainer = bidderResponseContainer;
    		// A missing container, a value of zero or less, or no ad HTML counts as no bid and
    		// leaves openxKeywords null, though the container is still stored.
    		if (bidderResponseContainer == null || bidderResponseContainer.preBidValue <= 0 || bidderResponseContainer.adHTML == null) {
    			log("OpenX no bid");
    		} else {
    			openxrcURL = bidderResponseContainer.clickURL;
    			openxriURL = bidderResponseContainer.impressionURL;
    			openxhtml = bidderResponseContainer.adHTML;
    			openxMRAID = bidderResponseContainer.isMRAID;
    			openxKeywords = bidderResponseContainer.keywords;
    			log("openxKeywords=" + openxKeywords);
    			// Converts the bid value to a price, e.g. 1250 gives 125 and then 1.25.
    			openXPrice = (bidderResponseContainer.preBidValue / 10) / 100.0;
    		}
    	} catch (Throwable t) {
    		t.printStackTrace();
    	}
		// Set even after an exception, so the round still completes.
		openxResponded = true;
		requestIfReady();
    }

    public void bidFail(AdError error) {
    	// A failed OpenX bid counts as answered, leaving the round to proceed on Amazon alone.
    	if (error != null) log("OpenX bidFail: " + error.getMessage());
		openxResponded = true;
		requestIfReady();
    }

    public void onSDKInit() {
    }

	/**
	 * Takes the price of the first entry whose keyword occurs as a substring of amazonKeywords:
	 * keywords x,k2 with entries k1 and then k2 at 0.75 give 0.75. No match leaves amazonPrice at
	 * 0.
	 */
	private void findAmazonPrice() {
		if (amazonKeywordsPrices != null) {
			try {
				for (int i=0; i<amazonKeywordsPrices.length(); i++) {
					JSONObject o = amazonKeywordsPrices.getJSONObject(i);
					String k = o.getString("keyword");
					if (k != null && amazonKeywords.indexOf(k) > -1) {
						String p = o.getString("price");
						if (p != null) {
							amazonPrice = Double.parseDouble(p);
							break;
						}
					}
				}
			} catch (Throwable t) {
				controller.logCriticalError("exception findAmazonPrice", t);
			}
		}
	}

	private void requestAmazonBid() {
		// Reset so a failed or disabled Amazon bid contributes no keywords or price.
		amazonKeywords = null;
		amazonPrice = 0;
		if (!amazonConfigured) {
			amazonResponded = true;
			requestIfReady();
		} else {
			DTBAdRequest loader = new DTBAdRequest();
			loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
			loader.loadAd(new DTBAdCallback() {
				// Called when receiving an error for the ad request
				@Override
				public void onFailure(final com.amazon.device.ads.AdError adError) {
			    	// A failure still marks Amazon as answered, so the OpenX result alone can
			    	// drive the request.
			    	log("requestAmazonBid error: " + adError.getMessage());
					amazonResponded = true;
					requestIfReady();
				}
		
				// Called when an ad is successfully downloaded. It returns the downloaded DTBAdResponse object containing the ad
				@Override
				public void onSuccess(final DTBAdResponse dtbAdResponse) {
					try {
						amazonKeywords = dtbAdResponse.getMoPubKeywords();
						log("amazonKeywords=" + amazonKeywords);
						findAmazonPrice();
					} catch (Throwable t) {
				        t.printStackTrace();
					}
					// Marked answered even if reading the response threw.
					amazonResponded = true;
					requestIfReady();
				}
			});
		}
	}
}

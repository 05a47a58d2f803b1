/*
 * Tracks the phone's cellular state for the platform layer. One shared monitor registers a
 * phone-state listener that refreshes the cached tower ids and the signal reading at most about
 * once a second, and records whether the phone is in service. Callers read GSM or CDMA tower
 * snapshots, which are refreshed again when the cache is at least 15 seconds old, along with
 * carrier checks and device identifiers. The listener writes the monitor's fields directly through
 * its back-reference. destroy() unregisters the listener and clears the shared instance, so the
 * next getInstance builds a fresh monitor.
 */
package com.jalnetec.pal.android.telephony;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.jalnetec.debug.Debug;
import com.jalnetec.pal.telephony.CDMANetwork;
import com.jalnetec.pal.telephony.GSMNetwork;
import com.jalnetec.pal.telephony.ITelephonyStatusMonitor;

import java.util.LinkedList;
import java.util.List;

public class AndroidTelephonyStatusMonitor implements ITelephonyStatusMonitor {
	private static AndroidTelephonyStatusMonitor mSelf = null;

	/**
	 * Builds the shared monitor lazily on the first call; later calls return it and ignore their
	 * context, so the first caller's context is the one kept.
	 */
	public static AndroidTelephonyStatusMonitor getInstance(Context context) {
		if(mSelf ==null){
			mSelf = new	AndroidTelephonyStatusMonitor(context);
		}
		return mSelf;
	}

	public AndroidTelephonyStatusMonitor(Context context) {
		mContext = context;
	    try{

	        // Marks emulator builds by product name; in emulator mode GetNetworkType reports CDMA
	        // and the CDMA getter returns a fixed tower.
	        if (Settings.Secure.ANDROID_ID == null || "google_sdk".equals(Build.PRODUCT) || "sdk".equals(Build.PRODUCT))
	        {
	            mIsEmulator = true;
	        }
	        
	    	if(mTelephonyManager == null){
	    		mTelephonyManager = (TelephonyManager)mContext
		        .getSystemService(Context.TELEPHONY_SERVICE);
		    	if(mTelephonyManager != null){
		    		// Field initializers, including mSignalListener, run before this constructor
		    		// body, so the listener already exists when it is registered here.
		    		mTelephonyManager.listen(mSignalListener,
		                    PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
		    	}
	    	}
	    	
		}catch(Exception e){
			// A failure here is only logged and leaves mTelephonyManager null; the getters that
			// check it then give empty, zero or null results.
			Debug.log(e);
		}
	}

	private static String VERIZON_CARRIER = "verizon";

	private TelephonyManager mTelephonyManager = null;
	private int mSID = 0;
	private int mBID = 0;
	private int mNID = 0;
	private int mCid = 0;
	private int mLac = 0;
	private int mMcc = 0;
	private int mMnc = 0;
	private int mRssi = 0;
	private long mLastCellUpdateTime = 0;
	private boolean mIsEmulator = false;
	private static final long CELL_TOWER_CACHE_TIMEOUT = 15000;  //ms
	private long mTimestamp = 0;
    private boolean mIsNetworkStateON;
	private Context mContext = null;
	
	/**
	 * GetNeighboringCellTowers returns this list when there is no telephony manager; it starts
	 * empty.
	 */
	List<NeighboringCellInfo> mNeighboringCellTowers = new LinkedList<NeighboringCellInfo>();

	private static final int MIN_CELL_NOTIFICATION_ELAPSE = 1000;

	/**
	 * Holds an explicit back-reference so that destroy() can cut the link; once mOuter is null,
	 * signal callbacks return at once.
	 */
	static class PALPhoneStateListener extends PhoneStateListener{
		AndroidTelephonyStatusMonitor mOuter = null;
		public PALPhoneStateListener(AndroidTelephonyStatusMonitor outer){
			mOuter = outer;
		}
		
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        	synchronized(this){
        		if(mOuter == null){
        			return;
        		}
        		
	            try{
	            	long currentTime = System.currentTimeMillis();
	            	// Throttles updates: if the last accepted event was at 10000 ms, one at 11000
	            	// ms is dropped (1000 <= 1000) and one at 11001 ms is accepted. mTimestamp
	            	// starts at 0, so the first event passes.
	            	if((currentTime-mOuter.mTimestamp) <= MIN_CELL_NOTIFICATION_ELAPSE){return;}
	            	mOuter.mTimestamp = currentTime;
	            	// Tower ids are re-read on each accepted event, which also restarts the
	            	// 15-second cache clock used by the snapshot getters.
	            	mOuter.updateCellTowerInformation();
	            	super.onSignalStrengthsChanged(signalStrength);
                    // The unit of the stored reading depends on the network type: CDMA stores dBm,
                    // GSM stores SignalStrength's GSM strength value, and any other type stores
                    // -1.
                    if(mOuter.GetNetworkType() == 2)    {
                        mOuter.mRssi = signalStrength.getCdmaDbm();
                    }
                    else if(mOuter.GetNetworkType() == 1)   {
                        mOuter.mRssi = signalStrength.getGsmSignalStrength();
                    }
                    else    {
                        mOuter.mRssi = -1;
                    }
	            }catch(Exception ex)
	            {
	            	Debug.log(ex);
	            }
        	}
        }

        public void onServiceStateChanged(ServiceState serviceState) {
            if(serviceState.getState() == ServiceState.STATE_IN_SERVICE)    {
                mOuter.mIsNetworkStateON = true;
            }
            else    {
                mOuter.mIsNetworkStateON = false;
            }
        }

        public void destroy(){
        	mOuter = null;
        }
    };

    private PALPhoneStateListener mSignalListener = new PALPhoneStateListener(this);

    public int getSignalStrength() {
        return mRssi;
    }

	public List<NeighboringCellInfo> GetNeighboringCellTowers() {
		if (mTelephonyManager != null) {
			return mTelephonyManager.getNeighboringCellInfo();
		}
		return mNeighboringCellTowers;
	}

	// 1 = GSM, 2 = CDMA, 0 = undefined
	public int GetNetworkType() {
        if(mIsEmulator) {
            return 2;
        }

        // The type comes from the class of the current cell location; a null location, or any
        // other class, gives 0.
        if (mTelephonyManager != null) {
			CellLocation location = mTelephonyManager.getCellLocation();
			if(location != null){
				if (GsmCellLocation.class.isInstance(location)) {
					return 1;
				} else if (CdmaCellLocation.class.isInstance(location)) {
					return 2;
		  		}
			}
		}
		return 0;
	}

	public CDMANetwork getCellCDMATowerInformation() {
        if(mIsEmulator) {
            return new CDMANetwork(2,
                                   55, 5777, -87);
        }

        if(GetNetworkType() == 2){
			// Uses the cache when it is fresh: with the last update at 100000 ms, a call at 110000
			// ms uses the cached ids and a call at 115000 ms re-reads them.
			if((System.currentTimeMillis()-mLastCellUpdateTime) >= CELL_TOWER_CACHE_TIMEOUT){
				updateCellTowerInformation();
	        }
			// All-zero ids mean nothing has been read yet, so there is no snapshot. The -1 values
			// written when there is no location are not zero, so they are returned.
			if(mSID ==0 && mNID ==0 && mBID ==0){
				return null;
			}
			// The reading is copied from the shared instance, which is this object when
			// getInstance created it.
			AndroidTelephonyStatusMonitor monitor = AndroidTelephonyStatusMonitor.getInstance(null);
			if (monitor != null) {
				mRssi = monitor.getCellTowerSignalStrength();
			}
			return new CDMANetwork(mSID, mNID, mBID, mRssi);
		}
		return null;
	}

	public GSMNetwork getGSMCellTowerInformation() {
		// On an emulator GetNetworkType reports CDMA, so this getter returns null there.
		if(GetNetworkType() == 1){
			if((System.currentTimeMillis()-mLastCellUpdateTime) >= CELL_TOWER_CACHE_TIMEOUT){
				updateCellTowerInformation();
	        }
			if(mMcc ==0 && mMnc ==0 && mLac ==0 && mCid==0){
				return null;
			}
			AndroidTelephonyStatusMonitor monitor = AndroidTelephonyStatusMonitor.getInstance(null);
			if (monitor != null) {
				mRssi = monitor.getCellTowerSignalStrength();
			}
			return new GSMNetwork(mMcc, mMnc, mLac, mCid, mRssi);
		}
		return null;
	}

	/**
	 * Re-reads the cached ids for the current network type and stamps the update time; it returns
	 * without stamping when there is no manager or on an emulator.
	 */
	private void updateCellTowerInformation() {
		if (mTelephonyManager == null) {
			return;
		}

        if(mIsEmulator) {
            return;
        }

		switch (GetNetworkType()) {
			case 1: {
				GsmCellLocation location = (GsmCellLocation)mTelephonyManager.getCellLocation();
				if(location != null){
					mCid = location.getCid();
					mLac = location.getLac();
					// Splits the operator string into three MCC digits and treats the rest as the
					// MNC, so "123456" gives 123 and 456; if parsing fails, the previous values
					// stay.
					String networkOperator = mTelephonyManager.getNetworkOperator();
					if (networkOperator != null && networkOperator.length() > 0) {
						try {
							mMcc = Integer.parseInt(networkOperator.substring(0,3));
							mMnc = Integer.parseInt(networkOperator.substring(3));
						} catch (NumberFormatException e) {
						}
					}
				}else{
					// -1 marks a GSM network with no current location.
					mCid = -1;
					mLac = -1;
					mMcc = -1;
					mMnc = -1;
				}
			}
				break;
			case 2: {
				CdmaCellLocation cdmaLocation = (CdmaCellLocation)mTelephonyManager.getCellLocation();
				if(cdmaLocation != null){
					mBID = cdmaLocation.getBaseStationId();
					mSID = cdmaLocation.getSystemId();
					mNID = cdmaLocation.getNetworkId();
				}else{
					 mBID = -1;
					 mSID = -1;
					 mNID = -1;
				}

			}
				break;
		}
		// The time is stamped even when the type is 0 and nothing was read, so the getters still
		// wait 15 seconds before re-reading.
		mLastCellUpdateTime = System.currentTimeMillis();
	}

	/**
	 * Stops listener callbacks, detaches the listener and clears the shared instance; afterwards
	 * getDeviceID, getDeviceNumber and isOnCall have no manager to use.
	 */
	public synchronized void destroy() {
		if(mTelephonyManager != null && mSignalListener != null){
			mTelephonyManager.listen(mSignalListener,
                    PhoneStateListener.LISTEN_NONE);
			mSignalListener.destroy();
		}
		mSignalListener = null;
		mTelephonyManager =null;
		mSelf = null;

	}

	public int getCellTowerSignalStrength(){
		return mRssi;
	}

	public void clearState() {
	}

	public boolean isNetworkLocationAllowed() {
		// Returns true unless a context exists and the carrier check matches; in that case the
		// allowed-location-providers setting must contain "vzw_lbs".
		if (mContext != null && isVerizonPhone()) {
			String providers = Settings.Secure.getString(
							  mContext.getContentResolver(),
							  Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (providers != null && providers.toLowerCase().contains("vzw_lbs")) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Matches VERIZON_CARRIER case-insensitively as a substring of the build brand, the SIM
	 * operator name or the network operator name; any one match is enough.
	 */
	private boolean isVerizonPhone() {
		String brand = Build.BRAND.toLowerCase();
		String carrier = null;
		String networkCarrier = null;

		TelephonyManager telephonyMgr = null;
		telephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		carrier = telephonyMgr.getSimOperatorName();
		networkCarrier = telephonyMgr.getNetworkOperatorName();

		carrier = carrier.toLowerCase();
		networkCarrier = networkCarrier.toLowerCase();
		String searchStr = VERIZON_CARRIER.toLowerCase();

		if (carrier.contains(searchStr) ||
			brand.contains(searchStr) ||
			networkCarrier.contains(searchStr)) {
				return true;
		}
		return false;
	}

	public String getDeviceID(){
	   return mTelephonyManager.getDeviceId();
	}

	public String getDeviceNumber(){
	   return mTelephonyManager.getLine1Number();
	}

    public boolean isOnCall(){
        // Both ringing and off-hook count as being on a call, since only the idle state gives
        // false.
        return (mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
    }
}

package carrier;

import android.content.Context;
import android.telephony.TelephonyManager;

import logging.Logger;

public final class CarrierInfo {
	private String mnc;
	private String mcc;
	private String phoneNumber;
	
	public void loadCarrier(Context context) throws SimNotReadyException {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getSimOperator();
		// The SIM operator string is the MCC followed by the MNC, and the MCC is always three
		// digits. For example, "23415" gives mcc "234" and mnc "15", so at least four characters
		// are required.
		if (networkOperator != null && networkOperator.length() > 3) {
			Logger.debug("Acme Panel", "Network Operator " + networkOperator);
			mcc = networkOperator.substring(0,3);
			mnc = networkOperator.substring(3);
		} else {
			Logger.debug("Acme Panel","Network Operator not found or invalid");
			throw new SimNotReadyException();
		}
		int simState = telephonyManager.getSimState();
		Logger.info("Acme Panel", "Sim state: " + String.valueOf(simState));
		// UNKNOWN is accepted as well as READY. Any other state throws, even though mcc and mnc
		// were already set above.
		if (simState == TelephonyManager.SIM_STATE_READY || simState == TelephonyManager.SIM_STATE_UNKNOWN) {
			phoneNumber = telephonyManager.getLine1Number();
		} else {
			throw new SimNotReadyException();
		}
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}

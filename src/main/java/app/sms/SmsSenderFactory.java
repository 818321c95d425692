/*
 * Picks the SmsSender implementation. In dev mode it is always the dummy HTTP sender, whatever the
 * API level. Otherwise it is TelephonySmsSender from Donut on, with GsmSmsSender before Donut or
 * when building the newer sender throws anything.
 */
package app.sms;

import android.os.Handler;

public final class SmsSenderFactory {
    private int apiLevel; 
    private boolean devMode;
    private String dummyNetwork;
    
    public SmsSenderFactory(int apiLevel, boolean devMode, String dummyNetwork) {
        this.apiLevel = apiLevel;
        this.devMode = devMode;
        this.dummyNetwork = dummyNetwork;
    }
    
    public final SmsSender createSender(Handler handler) {
        SmsSender sender = null;
                
        if (this.devMode) {
            sender = new DummySmsSender(this.dummyNetwork);
        } else {
            if (this.apiLevel >= android.os.Build.VERSION_CODES.DONUT) {
                try {
                    sender = new TelephonySmsSender(handler);
                } catch (Throwable t) {
                    // Catching Throwable also covers class-loading errors such as VerifyError, not
                    // only exceptions from the constructor.
                    sender = new GsmSmsSender(handler);
                }    
            } else {
                sender = new GsmSmsSender(handler);
            }
        }
        return sender;
    }
}

/*
 * Runs one programming session for a BurnProfile. go() works on an io scheduler: it checks the
 * licence through a stored procedure, starts the Bluetooth connection, and registers the usage
 * while the link is still being set up. When the connection reports Connected, startBurn() runs on
 * that connection's thread: it sends the program line, then pings the device each round until a
 * BurnComplete line arrives, three pings in a row time out, or 40 rounds pass. Progress and log
 * entries go out through two subjects that are completed when the session ends, and dispose()
 * tears down the connection and protocol.
 */
package nl.mitevo.programmer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.util.Pair;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import java8.util.concurrent.CompletableFuture;

import nl.mitevo.programmer.proto.BurnProgramLine;
import nl.mitevo.programmer.proto.GetDeviceIdLine;
import nl.mitevo.programmer.proto.LedFlasherLineType;
import nl.mitevo.programmer.proto.LedFlasherProtocol;

public class ProfileBurner implements Serializable {
    private final static String TAG = "ProfileBurner";
    /**
     * The licence database; the system property "licensedb.url" points the check elsewhere.
     */
    private final static String LICENSE_DB_URL = "jdbc:postgresql://203.0.113.10/licensedb";

    private BluetoothConnection conn;
    private LedFlasherProtocol proto = new LedFlasherProtocol();

    /**
     * Replays the whole log to late subscribers, so a screen attached after go() still sees every
     * entry.
     */
    private ReplaySubject<LogMessage> logMessages = ReplaySubject.create();
    /**
     * Holds only the latest percentage for new subscribers.
     */
    private BehaviorSubject<ProgressMessage> progressUpdates = BehaviorSubject.create();

    private final BurnProfile profile;

    public ProfileBurner(BurnProfile profile) {
        this.profile = profile;
    }

    public void go() {
        Schedulers.io().scheduleDirect(() -> {
            try {
                boolean licenseOk = checkLicense();
                if (licenseOk) {
                    logMessages.onNext(new LogMessage("License", "Your license validated successfully", IconLevel.Success));
                    connectBt();
                    registerWrite();
                }
                else {
                    logMessages.onNext(new LogMessage("License", "License key has expired. Please contact customer service at 000-0000000 or inquire at support@dealer.example", IconLevel.Error));
                    logMessages.onComplete();
                }
            }
            catch (SQLException exc) {
                // Progress is set to 100 on failure as well, so progress ends full either way.
                progressUpdates.onNext(new ProgressMessage(100));
                logMessages.onNext(new LogMessage("License", "External error on license check: " + exc.toString(), IconLevel.Error));
                logMessages.onComplete();
            }
        });
    }

    private Boolean checkLicense() throws SQLException {
        // The licensedb.url system property overrides the built-in URL.
        String url     = System.getProperty("licensedb.url", LICENSE_DB_URL);
        Properties props = new Properties();
        props.setProperty("user"     , "db_user");
        props.setProperty("password" , "<DB_PASSWORD>");
        Connection      conn  = DriverManager.getConnection(url, props);
        CallableStatement cstmt = conn.prepareCall("{call product.sp_license_check(?)}");
        cstmt.setString(1, profile.License);
        ResultSet rs = cstmt.executeQuery();
        // The licence counts as valid only if the procedure returns a row whose first column is
        // the text "0"; no row means invalid.
        boolean retVal = rs.next();
        if (retVal) {
            retVal = rs.getString(1).equals("0");
        }
        cstmt.close();
        conn.close();
        return retVal;
    }

    private Boolean registerWrite() throws SQLException {
        String url     = System.getProperty("licensedb.url", LICENSE_DB_URL);
        Properties props = new Properties();
        props.setProperty("user"     , "db_user");
        props.setProperty("password" , "<DB_PASSWORD>");
        Connection conn = DriverManager.getConnection(url, props);
        CallableStatement cstmt = conn.prepareCall("{call product.sp_licenseusage_register(?,?,?,?,?,?,?,?)}");
        cstmt.setString(1, profile.License);
        cstmt.setString(2, profile.OptimizationName);
        cstmt.setString(3, profile.Brand);
        // Model and edition travel in one parameter, joined by a space.
        cstmt.setString(4, profile.Model + " " + profile.Edition);
        cstmt.setString(5, String.valueOf(0));
        // Date and time are both taken from this one instant, so the two columns agree.
        Date now = new Date(Calendar.getInstance().getTimeInMillis());
        cstmt.setDate(6, now);
        cstmt.setTime(7, new Time(now.getTime()));
        cstmt.setString(8, profile.NumberPlate);
        ResultSet rs = cstmt.executeQuery();
        boolean retVal = rs.next();
        if (retVal) {
            retVal = rs.getString(1).equals("0");
        }
        cstmt.close();
        conn.close();
        return retVal;
    }

    private void connectBt() {
        conn = new BluetoothConnection(profile.BtDev, BluetoothAdapter.getDefaultAdapter());
        // Subscribed before connect(), so every state is seen. The handler runs on the emitting
        // thread; Connected comes from the connect thread, which then blocks in startBurn() for
        // the whole burn. Disconnected is not handled.
        conn.onConnectionState().subscribe(connectionState -> {
            switch (connectionState) {
                case Connected:
                    logMessages.onNext(new LogMessage("", "Connection established", IconLevel.Success));
                    progressUpdates.onNext(new ProgressMessage(10));
                    startBurn();
                    break;
                case Connecting:
                    logMessages.onNext(new LogMessage("Bluetooth", "Establishing connection", IconLevel.Info));
                    break;
                case ConnectionFailed:
                    logMessages.onNext(new LogMessage("", "Connection failed", IconLevel.Error));
                    logMessages.onComplete();
                    progressUpdates.onComplete();
                    break;
            }
        });
        conn.connect();
    }

    private void startBurn() {
        try {
            proto.attach(conn);
            // Subscribed before the program line is written, so an early BurnComplete reply is not
            // missed.
            CompletableFuture<BurnEvent> burnCompleted = new CompletableFuture<>();
            Disposable lr = proto.onLineReceived().subscribe(line -> {
                if (line.getLineType() == LedFlasherLineType.BurnComplete) {
                    burnCompleted.complete(BurnEvent.Complete);
                }
            });
            proto.write(new BurnProgramLine(1,2,3, profile.OptimizationProgram + 4));

            int numSecondsPassed = 0;
            int pingsFailed = 0;
            // The counter goes up in the condition, so the body sees 1 to 40.
            while (numSecondsPassed++ < 40) {
                try {
                    // A fresh ping subscription is made each round, before GetDeviceIdLine is
                    // written, so a fast reply is caught.
                    Pair<CompletableFuture<BurnEvent>, Disposable> pingFuture = createPingFuture();

                    proto.write(new GetDeviceIdLine());

                    // Whichever future completes first decides the event; no reply within 3
                    // seconds throws TimeoutException.
                    BurnEvent ev = (BurnEvent) CompletableFuture.anyOf(pingFuture.first, burnCompleted).get(3000, TimeUnit.MILLISECONDS);
                    pingFuture.second.dispose();
                    // Resetting the counter means only three consecutive timeouts end the burn.
                    pingsFailed = 0;
                    if (ev == BurnEvent.PingOk) {
                        TimeUnit.MILLISECONDS.sleep(1100);
                        // Example: round 1 gives 13%, round 28 gives 94%, and round 29 would give
                        // 97% but is capped at 95%.
                        progressUpdates.onNext(new ProgressMessage(Math.min(95, numSecondsPassed * 3 + 10)));
                        continue;
                    } else if (ev == BurnEvent.Complete) {
                        progressUpdates.onNext(new ProgressMessage(100));
                        logMessages.onNext(new LogMessage("Burning", "Device has been programmed successfully", IconLevel.Success));
                        lr.dispose();
                        break;
                    }
                } catch (TimeoutException e) {
                    Log.i(TAG, "ping failed (total " + Integer.toString(++pingsFailed) + ")");
                    // If 40 rounds pass with neither completion nor three timeouts, the loop
                    // simply ends with no closing log entry.
                    if (pingsFailed >= 3) {
                        progressUpdates.onNext(new ProgressMessage(100));
                        logMessages.onNext(new LogMessage("Burning", "Device stopped responding", IconLevel.Error));
                        break;
                    }
                }
            }
        } catch (Exception exc) {
            logMessages.onNext(new LogMessage("Burning", "External error while burning: " + exc.toString(), IconLevel.Error));
        }
        finally {
            // Both streams are completed however the burn ends, including after an exception.
            progressUpdates.onComplete();
            logMessages.onComplete();
        }
    }

    /**
     * Events that the burn wait loop tells apart.
     */
    private enum BurnEvent {
        Complete,
        PingOk,
        PingTimeout
    }

    /**
     * Returns the ping future together with its subscription so the caller can dispose of it after
     * the wait.
     */
    private Pair<CompletableFuture<BurnEvent>, Disposable> createPingFuture() {
        CompletableFuture<BurnEvent> pingReceived = new CompletableFuture<>();
        Disposable lr = proto.onLineReceived().subscribe(line -> {
            if (line.getLineType() == LedFlasherLineType.GetDeviceId) {
                pingReceived.complete(BurnEvent.PingOk);
            }
        });
        return new Pair<>(pingReceived, lr);
    }

    /**
     * Nulls both fields, so a second call does nothing.
     */
    public void dispose() {
        if (conn != null) {
            conn.disconnect();
            conn = null;
        }
        if (proto != null) {
            proto.detach();
            proto = null;
        }
    }

    public Observable<LogMessage> onLogMessage() {
        return logMessages;
    }

    public Observable<ProgressMessage> onProgressUpdate() {
        return progressUpdates;
    }

    /**
     * Plain data holder that go() reads for the licence checks, the Bluetooth device and the
     * program to burn.
     */
    public static class BurnProfile {
        public String Brand;
        public String Model;
        public String Edition;
        public BluetoothDevice BtDev;
        public String NumberPlate;
        public int OptimizationProgram;
        public String OptimizationName;
        public String License;
    }

    public class LogMessage {
        public LogMessage(String tag, String message, IconLevel level) {
            this.tag = tag;
            this.message = message;
            this.level = level;
        }

        public String tag;
        public String message;
        public IconLevel level;
    }

    /**
     * Values sent run from 10 to 100.
     */
    public class ProgressMessage {
        public ProgressMessage(int progressMeasure) {
            percentage = progressMeasure;
        }

        public int percentage;
    }
}

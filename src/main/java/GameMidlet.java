import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;              // 当前MIDlet
    BattleCanvas canvas = null;                            // 游戏画布
    String smsNumber;                                      // 短信号码
    String smsText;                                        // 短信内容

    public static GameMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // The instance is set on every start, so getInstance returns the running MIDlet after a
        // resume too. The canvas is built only once, so a resume after pauseApp keeps the game and
        // its screen.
        instance = this;
        if (canvas == null) {
            canvas = new BattleCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Sets the number and text of the billing message that send() delivers.
     */
    public void configure(String number, String text) {
        smsNumber = number;
        smsText = text;
    }

    /**
     * Sends the billing message by SMS; true only when it was sent.
     */
    public boolean send() {
        try {
            // Any failure, including the open or a cast, gives false. The connection is closed in
            // finally even when send throws, so true means conn.send returned.
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + smsNumber);
            try {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                msg.setPayloadText(smsText);
                conn.send(msg);
            } finally {
                conn.close();
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The devices this runs on already send the game's key codes, so the code is handed on.
     */
    public static int minisoyoKeyConvert(int keyCode) {
        return keyCode;
    }
}

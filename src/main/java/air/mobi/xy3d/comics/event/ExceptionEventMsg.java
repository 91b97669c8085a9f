/*
 * Event message subclass that hands its id and text straight to EventMsg.
 */
package air.mobi.xy3d.comics.event;

public class ExceptionEventMsg extends EventMsg{
    public ExceptionEventMsg(EventID id, String msg,Runnable runnable) {
        super(id, msg);
    }
}

/*
 * Callback that receives whether database population succeeded.
 */
package sa.zallarex.async;

public interface PopulateDatabaseComplete {
    void onTaskCompleted(Boolean succes);
}

/**
 * Receives the progress of a running task: first the total, then the amount done so far.
 */
public interface ProgressListener {

    /**
     * Gives the total the later progress values count towards.
     */
    public void onTotal(long total);

    /**
     * Gives the amount done so far.
     */
    public void onProgress(long value);
}

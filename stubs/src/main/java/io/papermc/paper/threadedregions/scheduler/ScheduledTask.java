package io.papermc.paper.threadedregions.scheduler;

/** Stand-in for Folia's ScheduledTask, a type only: the stand-in server is not Folia. */
public interface ScheduledTask {

    /**
     * Returns nothing here; Folia's cancel returns a CancelledState.
     */
    void cancel();
}

package net.ixralia.lib.etcd;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Told when an election is won and when its leadership is lost.
 */
public interface ILeadershipListener {
	/** The election that lost its leadership. */
	interface ISeppuku {
	}

	void obtainedLeadership(long leaseId) throws InterruptedException, ExecutionException, TimeoutException;

	void lostLeadership(ISeppuku seppuku);
}

/*
 * Runs etcd leader elections, one thread per name, kept in a shared static map. Each thread loops:
 * it grants a lease, keeps it alive, campaigns under it, tells the listener of a win and waits
 * until keep-alive fails or it is interrupted. After each round it reports any lost leadership and
 * revokes the lease.
 */
package net.ixralia.cluster.common;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Lease;
import io.etcd.jetcd.lease.LeaseKeepAliveResponse;
import io.etcd.jetcd.support.Observers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.lib.etcd.ILeadershipHandle;
import net.ixralia.lib.etcd.ILeadershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs named etcd elections, each on its own thread until it is closed.
 */
public final class EtcdElectionManager {
	private static final Logger logger = LoggerFactory.getLogger(EtcdElectionManager.class);

	private static final long LEASE_TTL_SECONDS = 10;

	/**
	 * Each name maps to the one thread allowed to keep running; starting a second election with
	 * the same name replaces the entry, and the older thread stops after its current round.
	 */
	private static final ConcurrentHashMap<String, Election> elections = new ConcurrentHashMap<>();

	public static ILeadershipHandle startElection(String electionName, ILeadershipListener listener) {
		Election election = new Election(electionName, listener);
		elections.put(electionName, election);
		election.start();
		return election;
	}

	/**
	 * The entry is removed before the interrupt, so the interrupted round ends the loop instead of
	 * campaigning again.
	 */
	public static void closeElection(String electionName) {
		Election election = elections.remove(electionName);
		if (election != null) {
			election.interrupt();
			try {
				election.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * One election's thread.
	 */
	private static final class Election extends Thread implements ILeadershipHandle, ILeadershipListener.ISeppuku {
		private final ILeadershipListener listener;
		private volatile boolean leader;

		Election(String electionName, ILeadershipListener listener) {
			super(electionName);
			this.listener = listener;
		}

		@Override
		public boolean isLeader() {
			return leader;
		}

		@Override
		public void run() {
			Lease leases = EtcdClient.client().getLeaseClient();
			ByteSequence name = ByteSequence.from(getName(), StandardCharsets.UTF_8);
			while (elections.get(getName()) == this) {
				CountDownLatch lost = new CountDownLatch(1);
				long leaseId = 0;
				try {
					leaseId = leases.grant(LEASE_TTL_SECONDS).get().getID();
					leases.keepAlive(leaseId,
							Observers.<LeaseKeepAliveResponse>builder().onError(e -> lost.countDown()).build());
					EtcdClient.client().getElectionClient().campaign(name, leaseId, name).get();
					leader = true;
					listener.obtainedLeadership(leaseId);
					lost.await();
				} catch (InterruptedException e) {
					// closeElection ends the election.
				} catch (ExecutionException | TimeoutException e) {
					logger.warn("Election \"{}\" failed: {}", getName(), e.getMessage());
				}
				// This is reached after a loss, an interrupt or a failure; if obtainedLeadership
				// itself throws, leader is already set, so the listener is still told of the loss.
				if (leader) {
					leader = false;
					listener.lostLeadership(this);
				}
				leases.revoke(leaseId);
			}
		}
	}
}

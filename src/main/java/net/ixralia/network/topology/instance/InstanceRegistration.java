/*
 * Publishes this server's IP in etcd under its instance key, but only while this process leads an
 * election named after the server UID. On winning, the IP is written bound to the election lease;
 * on losing, or on close(), a transaction removes the key only if it still holds this IP. Without
 * an etcd client, no election starts and a stub handle returning false stands in.
 */
package net.ixralia.network.topology.instance;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.op.Cmp;
import io.etcd.jetcd.op.CmpTarget;
import io.etcd.jetcd.op.Op;
import io.etcd.jetcd.options.DeleteOption;
import io.etcd.jetcd.options.PutOption;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ixralia.cluster.common.EtcdElectionManager;
import net.ixralia.config.InstallationId;
import net.ixralia.lib.etcd.EtcdClient;
import net.ixralia.lib.etcd.ILeadershipHandle;
import net.ixralia.lib.etcd.ILeadershipListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Participates in an election to determine the "instance" (IP) to use to
 * contact this server (registered under
 * /v5/{installationId}/topology/{serverUid}/instance).
 */
public final class InstanceRegistration implements AutoCloseable {
	private static final Logger logger = LoggerFactory.getLogger(InstanceRegistration.class);

	/**
	 * Limit applied to each blocking etcd put or delete transaction; a slower call ends in
	 * TimeoutException.
	 */
	private static final long OP_TIMEOUT_SECONDS = 15;

	private final String serverUID;
	private final String electionName;
	private final ByteSequence instanceKey;
	private final ByteSequence ipValue;
	private final ILeadershipHandle leadershipHandle;
	private final boolean registrationEnabled;

	public InstanceRegistration(String serverUID, String ip) {
		this.serverUID = serverUID;
		this.electionName = "topology-instance-" + serverUID;
		// Every "ixralia-" is stripped from the installation id, so "ixralia-abc" with server
		// "srv1" gives "/v5/abc/topology/srv1/instance".
		this.instanceKey = ByteSequence.from("/v5/" + InstallationId.getIdentifier().replace("ixralia-", "")
				+ "/topology/" + serverUID + "/instance", StandardCharsets.UTF_8);
		this.ipValue = ByteSequence.from(ip, StandardCharsets.UTF_8);

		// Decided once; close() reads it so that nothing touches etcd or the election manager when
		// no client existed at construction.
		this.registrationEnabled = (EtcdClient.client() != null);
		if (!this.registrationEnabled) {
			logger.info("No etcd client available, instance registration of {} for server {} is disabled", ip,
					serverUID);
			this.leadershipHandle = () -> false;
			return;
		}

		this.leadershipHandle = EtcdElectionManager.startElection(electionName, new ILeadershipListener() {
			@Override
			public void obtainedLeadership(long leaseId) throws InterruptedException, ExecutionException, TimeoutException {
				// Binding the put to the leadership lease makes etcd drop the key when that lease
				// expires or is revoked, even if no delete runs.
				EtcdClient.client().getKVClient()
						.put(instanceKey, ipValue, PutOption.builder().withLeaseId(leaseId).build())
						.get(OP_TIMEOUT_SECONDS, TimeUnit.SECONDS);

				logger.info("Registered instance {} for server {}", ipValue.toString(StandardCharsets.UTF_8), serverUID);
			}

			@Override
			public void lostLeadership(ISeppuku seppuku) {
				deleteInstanceKeyIfOwned();
			}
		});
	}

	private void deleteInstanceKeyIfOwned() {
		try {
			// Compare-and-delete: another participant that now leads may have written its own IP,
			// and that value is left in place; a missing key also fails the compare, so nothing is
			// deleted.
			EtcdClient.client().getKVClient().txn()
					.If(new Cmp(instanceKey, Cmp.Op.EQUAL, CmpTarget.value(ipValue)))
					.Then(Op.delete(instanceKey, DeleteOption.DEFAULT))
					.commit()
					.get(OP_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (ExecutionException | TimeoutException e) {
			// Failure is only logged, so the key may remain until its lease ends.
			logger.warn("Failed to delete instance key for server \"{}\": {}", serverUID, e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers of close() or the listener can still observe
			// it.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() {
		if (!this.registrationEnabled) {
			return;
		}
		// The election is closed before the owned-key delete, not after it.
		EtcdElectionManager.closeElection(electionName);
		deleteInstanceKeyIfOwned();
	}
}

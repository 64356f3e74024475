/*
 * Checks InstanceRegistration against a local etcd by polling each server's instance key until it
 * holds the expected IP.
 */
package net.ixralia.network.topology.instance;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KeyValue;

import java.nio.charset.StandardCharsets;

import net.ixralia.lib.etcd.EtcdClient;

import org.junit.Test;

/**
 * Registers servers against the etcd on 127.0.0.1:2379.
 */
public class InstanceRegistrationTest {
	static {
		// These are set in a static block so they exist before EtcdClient.client() first builds
		// its client.
		System.setProperty("etcd.endpoints", "http://127.0.0.1:2379");
		System.setProperty("installation.id", "ixralia-test");
	}

	private static ByteSequence bytes(String text) {
		return ByteSequence.from(text, StandardCharsets.UTF_8);
	}

	private static KeyValue await(String server, String ip) throws Exception {
		// It polls up to 300 times with a 100 ms sleep after each miss, about 30 seconds, and then
		// fails with the expected IP; a null ip waits until the key is absent and then returns
		// null.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			var kvs = EtcdClient.client().getKVClient().get(bytes("/v5/test/topology/" + server + "/instance"))
					.get().getKvs();
			if (kvs.isEmpty() ? ip == null : kvs.get(0).getValue().equals(bytes(ip))) {
				return kvs.isEmpty() ? null : kvs.get(0);
			}
		}
		throw new AssertionError(ip);
	}

	@Test
	public void registersAgainAfterTheLeaseIsLost() throws Exception {
		try (var registration = new InstanceRegistration("srv1", "127.0.0.11")) {
			// Revoking the lease attached to the key deletes the key, so the next await passes
			// only once the registration puts it back.
			EtcdClient.client().getLeaseClient().revoke(await("srv1", "127.0.0.11").getLease()).get();
			await("srv1", "127.0.0.11");
		}
		await("srv1", null);
	}

	@Test
	public void closeKeepsTheValueOfAnotherIp() throws Exception {
		InstanceRegistration registration = new InstanceRegistration("srv2", "127.0.0.21");
		EtcdClient.client().getKVClient().put(await("srv2", "127.0.0.21").getKey(), bytes("127.0.0.22")).get();
		registration.close();
		await("srv2", "127.0.0.22");
	}
}

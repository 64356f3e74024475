package net.ixralia.lib.etcd;

import io.etcd.jetcd.Client;

/**
 * The one etcd client, built from the system property "etcd.endpoints".
 */
public final class EtcdClient {
	private static Client client;

	public static synchronized Client client() {
		String endpoints = System.getProperty("etcd.endpoints");
		if (client == null && endpoints != null) {
			client = Client.builder().endpoints(endpoints.split(",")).build();
		}
		return client;
	}
}

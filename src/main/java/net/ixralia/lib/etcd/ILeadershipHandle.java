package net.ixralia.lib.etcd;

/**
 * Tells whether an election is won at the moment.
 */
public interface ILeadershipHandle {
	boolean isLeader();
}

import net.ixralia.network.topology.instance.InstanceRegistration;

/**
 * Registers IP args[1] for server args[0] until Enter is pressed.
 */
public class Register {
	public static void main(String[] args) throws Exception {
		InstanceRegistration registration = new InstanceRegistration(args[0], args[1]);
		System.in.read();
		registration.close();
		System.exit(0);
	}
}

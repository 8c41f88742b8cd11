/*
 * Checks the YAML that TunnelConfig.Builder produces for hev-socks5-tunnel: the default values,
 * and that out-of-range or blank settings keep their defaults.
 */
package cc.hev.socks5.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TunnelConfigTest {
	@Test
	public void defaultsGiveTheBaseYaml() {
		// With no ipv6 and no credentials set, those keys are left out, and the SOCKS5 port 10808
		// is the one ObtaVelServiceTest probes for Xray.
		assertEquals("tunnel:\n"
				+ "  name: tun0\n"
				+ "  mtu: 1500\n"
				+ "  multi-queue: false\n"
				+ "  ipv4: 10.10.0.2\n"
				+ "socks5:\n"
				+ "  address: 127.0.0.1\n"
				+ "  port: 10808\n"
				+ "  udp: 'udp'\n"
				+ "misc:\n"
				+ "  task-stack-size: 86016\n"
				+ "  tcp-buffer-size: 65536\n"
				+ "  log-level: debug\n", new TunnelConfig.Builder().build().toYaml());
	}

	@Test
	public void badValuesAreIgnoredAndCredentialsQuoted() {
		// Each bad value keeps its default: a blank name, MTU 0, port 70000 above 65535 and a null
		// log level. The address is trimmed, and each single quote in a credential is doubled
		// inside YAML single quotes.
		TunnelConfig.Builder builder = new TunnelConfig.Builder()
				.setTunnelName(" ")
				.setMtu(0)
				.setSocks5Address(" 127.0.0.2 ")
				.setSocks5Port(70000)
				.setTunnelIpv6("fd00::2")
				.setSocks5Username("it's")
				.setSocks5Password("p'w")
				.setLogLevel(null);
		String yaml = builder.build().toYaml();
		// A second build shows that a blank ipv6 removes the one set earlier and that a valid port
		// such as 1080 is taken.
		builder.setSocks5Port(1080).setTunnelIpv6(" ");
		assertEquals("tunnel:\n"
				+ "  name: tun0\n"
				+ "  mtu: 1500\n"
				+ "  multi-queue: false\n"
				+ "  ipv4: 10.10.0.2\n"
				+ "  ipv6: 'fd00::2'\n"
				+ "socks5:\n"
				+ "  address: 127.0.0.2\n"
				+ "  port: 10808\n"
				+ "  udp: 'udp'\n"
				+ "  username: 'it''s'\n"
				+ "  password: 'p''w'\n"
				+ "misc:\n"
				+ "  task-stack-size: 86016\n"
				+ "  tcp-buffer-size: 65536\n"
				+ "  log-level: debug\n", yaml);
		String changed = builder.build().toYaml();
		assertFalse(changed.contains("ipv6"));
		assertTrue(changed.contains("  port: 1080\n"));
	}
}

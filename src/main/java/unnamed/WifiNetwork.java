/*
 * Holds one SSID and password pair together with the WifiInfo it was parsed from.
 */
package unnamed;

public class WifiNetwork
{
	String ssid;
	String password;
	final WifiInfo owner;

	public WifiNetwork(WifiInfo owner, String ssid, String password)
	{
		this.owner = owner;
		this.ssid = ssid;
		this.password = password;
	}
}

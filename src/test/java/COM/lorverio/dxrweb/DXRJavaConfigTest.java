/*
 * Checks that DXRJavaConfig.ReadConfig treats text after '@' as a comment, so "@ PORT 1" sets
 * nothing, takes one name out of a comma-separated SERVER list, and leaves keys absent from the
 * file null.
 */
package COM.lorverio.dxrweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DXRJavaConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsAServerOfTheListSkipsCommentsAndLeavesMissingKeysNull() throws Exception
	{
		File dir = tmp.newFolder();
		Servers.write(dir, "dxrjava.cfg", "@ PORT 1\nSERVER alpha,beta,gamma @ pick one\nTIMEOUT 500\n");
		DXRJavaConfig config = new DXRJavaConfig();
		config.ReadConfig(new File(dir, "dxrjava.cfg").getPath());
		// The pick from the list isn't fixed, so any of the three names passes.
		assertTrue(Arrays.asList("alpha", "beta", "gamma").contains(config.szServer));
		assertEquals("500", config.sznTimeOut);
		assertNull(config.nPort);
		assertNull(config.szSocketSize);
	}
}

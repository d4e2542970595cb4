/*
 * Tests CheckSigner against real signed archives: each test makes an EC key in keystore "ks" with
 * keytool, packs a.txt into app.apk with jar, signs it with jarsigner, then checks the
 * five-character code verify returns. The TemporaryFolder rule gives each test a fresh directory,
 * so no keystore or archive carries over between tests. A normal 10000-day certificate gives
 * "00000", and each faulty case sets one digit, while errors give "11111".
 */
package com.lenovo.security.tools;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CheckSignerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 在临时目录里运行 JDK 的工具: keytool, jarsigner, jar */
	private void run(String... cmd) throws Exception {
		// Runs the running JDK's own tool and overwrites the caller's first array element.
		cmd[0] = System.getProperty("java.home") + "/bin/" + cmd[0];
		Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
		// Output is read fully before waitFor so a full pipe cannot stall the tool, and it becomes
		// the failure message on a nonzero exit.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	/** 生成密钥对和证书, more 给出有效期等 */
	private void genkey(String alias, String dname, String... more) throws Exception {
		run(Stream.concat(Stream.of("keytool", "-genkeypair", "-keyalg", "EC", "-keystore", "ks", "-storepass", "secret",
				"-alias", alias, "-dname", dname), Stream.of(more)).toArray(String[]::new));
	}

	/** 用密钥 k 签名一个含 a.txt 的 apk */
	private String signedApk() throws Exception {
		Files.writeString(tmp.newFile("a.txt").toPath(), "a");
		run("jar", "cf", "app.apk", "a.txt");
		// Signs with alias "k", so genkey("k", ...) must run first in the same test.
		run("jarsigner", "-keystore", "ks", "-storepass", "secret", "app.apk", "k");
		return new File(tmp.getRoot(), "app.apk").getPath();
	}

	@Test
	public void passed() throws Exception {
		genkey("k", "CN=Test", "-validity", "10000");
		assertEquals("00000", CheckSigner.verify(signedApk(), 5));
	}

	@Test
	public void mainPrintsTheCode() throws Exception {
		genkey("k", "CN=Test", "-validity", "10000");
		String apk = signedApk();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CheckSigner.main(new String[] { apk });
		} finally {
			// Restored in finally so an exception from main cannot leave later output going into
			// the buffer.
			System.setOut(out);
		}
		assertEquals("00000" + System.lineSeparator(), printed.toString());
	}

	@Test
	public void debugSigned() throws Exception {
		genkey("k", "CN=Android Debug, O=Android, C=US", "-validity", "10000");
		assertEquals("00001", CheckSigner.verify(signedApk(), 5));
	}

	@Test
	public void validUnder25Years() throws Exception {
		// 3650 days is about 10 years, below 25.
		genkey("k", "CN=Test", "-validity", "3650");
		assertEquals("00002", CheckSigner.verify(signedApk(), 5));
	}

	@Test
	public void expired() throws Exception {
		// The past start date plus 10000 days (about 27 years) ends before now, so the certificate
		// has expired.
		genkey("k", "CN=Test", "-validity", "10000", "-startdate", "1980/01/01 00:00:00");
		assertEquals("00003", CheckSigner.verify(signedApk(), 5));
	}

	@Test
	public void unsignedEntry() throws Exception {
		genkey("k", "CN=Test", "-validity", "10000");
		String apk = signedApk();
		Files.writeString(tmp.newFile("b.txt").toPath(), "b");
		// b.txt is added after signing, so the signature does not cover it.
		run("jar", "uf", "app.apk", "b.txt");
		assertEquals("00004", CheckSigner.verify(apk, 5));
	}

	@Test
	public void errors() throws Exception {
		assertEquals("11111", CheckSigner.verify(new File(tmp.getRoot(), "none.apk").getPath(), 5));
		// 证书由另一个密钥签发, 用它自己的公钥校验不通过
		genkey("ca", "CN=CA", "-validity", "10000");
		// k's certificate is now issued by ca instead of being self-signed.
		genkey("k", "CN=Test", "-validity", "10000", "-signer", "ca");
		assertEquals("11111", CheckSigner.verify(signedApk(), 5));
	}
}

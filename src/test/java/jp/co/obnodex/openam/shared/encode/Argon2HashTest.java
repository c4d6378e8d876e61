/*
 * Tests Argon2Hash's generate, verify and isArgon2Hash. It uses a fixed reference string from
 * another implementation and many broken or out-of-range variants of it. Each broken variant must
 * make verify return false and also write an amAuth error to System.err naming the cause. The
 * assertRejected helper captures System.err to check that log line.
 */
package jp.co.obnodex.openam.shared.encode;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class Argon2HashTest {
    /** Made by the argon2 reference command-line tool: salt "saltsaltsalt16b", 24-byte output. */
    private static final String SALT = "c2FsdHNhbHRzYWx0MTZi";
    private static final String HASH = "62KeOcRjKMmsT3B4eL01lfaU2Fm7dOuU";
    /**
     * The HASH field has 32 characters, which decode to 24 bytes. That matches the 24-byte output,
     * and the m=1024,t=2,p=2 parameters differ from those generate uses.
     */
    private static final String REFERENCE = "{ARGON2}$argon2id$v=19$m=1024,t=2,p=2$" + SALT + "$" + HASH;

    @Test
    public void generateMakesASaltedHashThatVerifies() {
        String hash = Argon2Hash.generate("secret");
        // The regex has no "=", so salt and hash are unpadded Base64. 22 characters hold a 16-byte
        // salt (128 bits / 6 rounds up to 22), and 43 characters hold a 32-byte hash (256 / 6
        // rounds up to 43).
        assertTrue(hash, hash.matches(
                "\\{ARGON2\\}\\$argon2id\\$v=19\\$m=7168,t=5,p=1\\$[A-Za-z0-9+/]{22}\\$[A-Za-z0-9+/]{43}"));
        // Two hashes of the same password differ, so each generate call must draw a new salt.
        assertNotEquals(hash, Argon2Hash.generate("secret"));
        assertTrue(Argon2Hash.verify("secret", hash));
        assertFalse(Argon2Hash.verify("secreT", hash));
    }

    @Test
    public void verifyAcceptsAHashOfAnotherImplementation() {
        assertTrue(Argon2Hash.verify("correct horse", REFERENCE));
        assertFalse(Argon2Hash.verify("correct horsE", REFERENCE));
    }

    @Test
    public void verifyRejectsMissingOrForeignHashes() {
        assertFalse(Argon2Hash.verify(null, REFERENCE));
        assertFalse(Argon2Hash.verify("correct horse", null));
        // The bare string without the "{ARGON2}" prefix is refused, so verify requires the prefix.
        assertFalse(Argon2Hash.verify("correct horse", REFERENCE.substring("{ARGON2}".length())));
    }

    @Test
    public void verifyRejectsWhatParseRejects() {
        String parse = "Unable to parse";
        // The variants, in order, lack the leading "$", lack the hash field, lack "v=", have a
        // non-numeric version, lack "=" after m, and lack m, t or p. The last two put "*", which
        // is outside the Base64 alphabet, into the salt or the hash.
        assertRejected("argon2id$v=19$m=1024,t=2,p=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=19$m=1024,t=2,p=2$" + SALT, parse);
        assertRejected("$argon2id$19$m=1024,t=2,p=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=x$m=1024,t=2,p=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=19$m1024,t=2,p=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=19$t=2,p=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=19$m=1024,p=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=19$m=1024,t=2$" + SALT + "$" + HASH, parse);
        assertRejected("$argon2id$v=19$m=1024,t=2,p=2$c2Fs*HNhbHRz$" + HASH, parse);
        assertRejected("$argon2id$v=19$m=1024,t=2,p=2$" + SALT + "$62Ke*cRj", parse);
    }

    @Test
    public void verifyRejectsUnsupportedParameters() {
        // These cases pin the accepted ranges by their edges. Type must be argon2id and version
        // 19. Memory may be at most 65536, since 65537 fails. Iterations and parallelism must each
        // be from 1 to 16, since 0 and 17 fail.
        assertRejected("$argon2i$v=19$m=1024,t=2,p=2$" + SALT + "$" + HASH, "type");
        assertRejected("$argon2id$v=16$m=1024,t=2,p=2$" + SALT + "$" + HASH, "version");
        assertRejected("$argon2id$v=19$m=65537,t=2,p=2$" + SALT + "$" + HASH, "memory size");
        assertRejected("$argon2id$v=19$m=1024,t=0,p=2$" + SALT + "$" + HASH, "iterations");
        assertRejected("$argon2id$v=19$m=1024,t=17,p=2$" + SALT + "$" + HASH, "iterations");
        assertRejected("$argon2id$v=19$m=1024,t=2,p=0$" + SALT + "$" + HASH, "parallelism");
        assertRejected("$argon2id$v=19$m=1024,t=2,p=17$" + SALT + "$" + HASH, "parallelism");
        // Within the limits, but Bouncy Castle refuses less memory than the lanes need.
        assertRejected("$argon2id$v=19$m=0,t=2,p=2$" + SALT + "$" + HASH, "Unable to generate");
    }

    @Test
    public void isArgon2HashChecksThePrefix() {
        assertTrue(Argon2Hash.isArgon2Hash("{ARGON2}anything"));
        assertFalse(Argon2Hash.isArgon2Hash("{SSHA}anything"));
        assertFalse(Argon2Hash.isArgon2Hash(null));
    }

    /** Verifies "correct horse" against the prefixed string, which must fail with an amAuth error naming the cause. */
    private static void assertRejected(String phcString, String cause) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertFalse(phcString, Argon2Hash.verify("correct horse", "{ARGON2}" + phcString));
        } finally {
            System.setErr(err);
        }
        // "(?s)" lets ".*" span line breaks in the captured log. The cause text is used as part of
        // the regex.
        assertTrue(phcString + " logged: " + log, log.toString().matches("(?s)amAuth ERROR: .*" + cause + ".*"));
    }
}

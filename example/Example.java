/*
 * Hashes the single password argument with Argon2Hash and prints the hash, whether it carries the
 * Argon2 prefix, and the verify results for the right password and a changed one. It then
 * serializes a list that holds a string and a Date. It reads the list back through a stream whose
 * filter refuses Date, and that filter must be installed before readObject.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jp.co.obnodex.openam.shared.encode.Argon2Hash;
import jp.co.obnodex.openam.utils.ObjectInputFilterSupport;
import jp.co.obnodex.openam.utils.ObjectInputFilterSupport.Status;

/** Hashes and verifies a password, then reads objects back through a filter that rejects Date. */
public class Example {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: java -cp \"target/classes:target/dependency/*\" example/Example.java <password>");
            return;
        }
        String hash = Argon2Hash.generate(args[0]);
        System.out.println("hash:              " + hash);
        System.out.println("isArgon2Hash:      " + Argon2Hash.isArgon2Hash(hash));
        System.out.println("verify(password):  " + Argon2Hash.verify(args[0], hash));
        // Appending one character gives a different password, so this line shows verify refusing a
        // mismatch.
        System.out.println("verify(wrong):     " + Argon2Hash.verify(args[0] + "x", hash));
        System.out.println("filter available:  " + ObjectInputFilterSupport.isAvailable());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The Date sits inside the list, so the filter must reach a nested object to refuse
            // it.
            out.writeObject(new ArrayList<Object>(Arrays.asList("text", new Date())));
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            // Every class except Date gets UNDECIDED, so this filter refuses only the Date.
            ObjectInputFilterSupport.setObjectInputFilter(in, info ->
                    info.serialClass() == Date.class ? Status.REJECTED : Status.UNDECIDED);
            System.out.println("stream's filter:   " + ObjectInputFilterSupport.getObjectInputFilter(in));
            // The object read back is discarded; all that matters is whether readObject throws.
            in.readObject();
            System.out.println("read back, not rejected");
        } catch (InvalidClassException e) {
            System.out.println("rejected:          " + e);
        }
    }
}

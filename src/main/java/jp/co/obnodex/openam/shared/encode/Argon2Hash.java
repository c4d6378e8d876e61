package jp.co.obnodex.openam.shared.encode;

import com.sun.identity.shared.debug.Debug;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.braledex.util.encode.Base64;

/**
 *  Hashing utility class for Argon2id. An Argon2id hash comes with a Base64 encoded
 *  hash value together with the algorithm parameters. The parameters are parsed and
 *  used by the validation logic, and a salt is randomly generated for each hashing
 *  execution, so these values don't need to be managed separately.
 *
 * <h3>Hash format</h3>
 *
 * <ul>
 *   <li>{ARGON2}</li>
 *   <li>$argon2id$v=19$m=[memory size in KB],t=[iterations],p=[parallelism]$[base64d
 *   salt]$[base64d hash value]</li>
 * </ul>
 *
 * <p>The "{ARGON2}" prefix marks the hash among the other password hash
 * mechanisms. The other parts follow the PHC string format, with the Base64
 * padding removed.
 *
 */
public class Argon2Hash {
    /**
     * Parse and verification failures go to the "amAuth" debug log, so rejected stored hashes can
     * be traced there.
     */
    private static final Debug DEBUG = Debug.getInstance("amAuth");

    /**
     * Marker that tells this scheme apart from other stored password formats. It is stripped
     * before the PHC part is parsed and is always prepended by generate().
     */
    private static final String ALGORITHM_PREFIX = "{ARGON2}";
    private static final String TYPE_ARGON2ID = "argon2id";

    // Default hashing parameters.
    /**
     * 7 * 1024 KB is 7 MiB of memory per hash. Any change to these defaults must stay within the
     * limits below, or verify() will reject newly generated hashes.
     */
    private static final int DEFAULT_MEMORY = 7 * 1024;
    private static final int DEFAULT_ITERATIONS = 5;
    private static final int DEFAULT_PARALLELISM = 1;
    /**
     * 128 bits gives a 16-byte salt, which is 22 Base64 characters once the padding is removed.
     */
    private static final int DEFAULT_SALT_LEN = 128 / 8;
    /**
     * 256 bits gives a 32-byte hash, which is 43 Base64 characters once the padding is removed.
     */
    private static final int DEFAULT_HASH_LEN = 256 / 8;


    // Limits accepted when verifying a hash
    /**
     * These limits bound the cost that a stored string can demand during verification. 64 * 1024
     * KB is 64 MiB. Memory has only an upper bound here.
     */
    private static final int MAX_MEMORY = 64 * 1024;
    private static final int MAX_ITERATIONS = 16;
    private static final int MIN_ITERATIONS = 1;
    private static final int MAX_PARALLELISM = 16;
    private static final int MIN_PARALLELISM = 1;


    /**
     * Hash a raw password by argon 2.
     *
     * @param rawPassword Raw password.
     *
     * @return Hashed password.
     */
    public static String generate(String rawPassword) {

      // A fresh salt for every call means two hashes of the same password never match as strings,
      // so verification must recompute the hash rather than compare strings.
      byte[] salt = generateSalt();
      Argon2Parameters.Builder builder =
            new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
              .withSalt(salt)
              .withMemoryAsKB(DEFAULT_MEMORY)
              .withIterations(DEFAULT_ITERATIONS)
              .withParallelism(DEFAULT_PARALLELISM);

      Argon2BytesGenerator generator = new Argon2BytesGenerator();
      generator.init(builder.build());

      byte[] hash = new byte[DEFAULT_HASH_LEN];
      generator.generateBytes(rawPassword.getBytes(StandardCharsets.UTF_8), hash);

      // Records the same constants that were passed to the builder, so that verify() can rebuild
      // identical parameters.
      PHCString phcs = new PHCString(
          TYPE_ARGON2ID,
          Argon2Parameters.ARGON2_VERSION_13,
          DEFAULT_MEMORY,
          DEFAULT_ITERATIONS,
          DEFAULT_PARALLELISM,
          salt, hash);
      return ALGORITHM_PREFIX + phcs.toString();
    }

    /**
     * Validate a password hash by the Argon2 mechanism. Validation logic builds
     * the Argon2id hash calculation based on the parameters of the stored a PHC
     * string, and compare hashes finally.
     *
     * @param rawPassword Raw password.
     * @param hashedPassword Hashed password.
     *
     * @return Validation result
     */
    public static boolean verify(String rawPassword, String hashedPassword) {

      // Null input yields false rather than an exception.
      if (rawPassword == null || hashedPassword == null) {
        return false;
      }
      if (!hashedPassword.startsWith(ALGORITHM_PREFIX)) {
        return false;
      }

      PHCString phcs;
      try {
        // parse() reports every malformed case as IllegalArgumentException, so one catch covers
        // them all.
        phcs = PHCString.parse(hashedPassword.substring(ALGORITHM_PREFIX.length()));
      } catch (IllegalArgumentException e) {
        DEBUG.error("Unable to parse Argon2 hashed password.", e);
        return false;
      }

      if (!TYPE_ARGON2ID.equals(phcs.id)) {
        DEBUG.error("Unsupported Argon2 type '{}' is specified.", phcs.id);
        return false;
      }
      // Argon2 version 0x13 is the decimal 19 written as "v=19".
      if (phcs.version != Argon2Parameters.ARGON2_VERSION_13) {
        DEBUG.error("Unsupported Argon2 version '{}' is specified.", phcs.version);
        return false;
      }
      if (phcs.memorySize > MAX_MEMORY) {
        DEBUG.error("Unsupported Argon2 memory size '{}' is specified.", phcs.memorySize);
        return false;
      }
      if (phcs.iterations < MIN_ITERATIONS || phcs.iterations > MAX_ITERATIONS) {
        DEBUG.error("Unsupported Argon2 iterations '{}' is specified.", phcs.iterations);
        return false;
      }
      if (phcs.parallelism < MIN_PARALLELISM || phcs.parallelism > MAX_PARALLELISM) {
        DEBUG.error("Unsupported Argon2 parallelism '{}' is specified.", phcs.parallelism);
        return false;
      }

      // Bouncy Castle may still reject a parameter set that passes the range checks above. Any
      // exception there turns into false.
      try {
        Argon2Parameters.Builder builder =
              new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withSalt(phcs.salt)
                .withMemoryAsKB(phcs.memorySize)
                .withIterations(phcs.iterations)
                .withParallelism(phcs.parallelism);

        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(builder.build());

        // The output length comes from the stored hash, so stored hashes of any length verify, not
        // just DEFAULT_HASH_LEN.
        byte[] hash = new byte[phcs.hash.length];
        generator.generateBytes(rawPassword.getBytes(StandardCharsets.UTF_8), hash);

        return Arrays.equals(phcs.hash, hash);
      } catch (Exception e) {
        DEBUG.error("Unable to generate the hash from the raw password.", e);
      }
      return false;
    }

    /**
     * Checks only the prefix. A string can match here and still fail to parse in verify().
     */
    public static boolean isArgon2Hash(String hashedPassword) {
        return hashedPassword != null && hashedPassword.startsWith(ALGORITHM_PREFIX);
    }


    private static byte[] generateSalt() {
        // The salt must be unpredictable, so SecureRandom is used.
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[DEFAULT_SALT_LEN];
        random.nextBytes(salt);
        return salt;
    }

    /**
     * Argon pass hash format class. This class is a minimum requirement entity of
     * PHC string format. This format contains both Base64 encoded hash value and
     * all of parameters of the execution.
     */
    static class PHCString {
        private static final String SEPARATOR = "$";
        private static final String SEPARATOR_REGEX = "\\$";
        private static final String PARAMETERS_SEPARATOR = ",";

        private static final String PARAMETER_NAME_VERSION = "v";
        private static final String PARAMETER_NAME_MEMORY_SIZE = "m";
        private static final String PARAMETER_NAME_ITERATIONS = "t";
        private static final String PARAMETER_NAME_PARALLELISM = "p";

        String id;
        /** Implementation version number */
        int version;
        /** Memory size for hashing in KB */
        int memorySize;
        /** Iterations count for hashing */
        int iterations;
        /** Parallelism for hashing */
        int parallelism;
        /** Salt value for hashing */
        byte[] salt;
        /** Hash value */
        byte[] hash;

        PHCString(String id, int version, int memorySize, int iterations, int parallelism, byte[] salt, byte[] hash) {
            this.id = id;
            this.version = version;
            this.memorySize = memorySize;
            this.iterations = iterations;
            this.parallelism = parallelism;
            this.salt = salt;
            this.hash = hash;
        }

        static PHCString parse(String phcstring) {
            if (!phcstring.startsWith(SEPARATOR)) {
                throw new IllegalArgumentException("Invalid hash format.");
            }
            // Dropping the leading "$" keeps split() from producing an empty first element.
            // split() also discards trailing empty strings, so a trailing "$" gives four parts and
            // the string is rejected.
            String[] parts = phcstring.substring(1).split(SEPARATOR_REGEX);
            // The five parts are the id, the version, the parameters, the salt and the hash.
            if (parts.length != 5) {
                throw new IllegalArgumentException("Invalid hash format.");
            }

            String id = parts[0];

            int version;
            if (!parts[1].startsWith(PARAMETER_NAME_VERSION + "=")) {
                throw new IllegalArgumentException("The algorithm version does not exist.");
            }
            try {
                // substring(2) skips the "v=" that was checked just above.
                version = Integer.parseInt(parts[1].substring(2));
            } catch(NumberFormatException e) {
                throw new IllegalArgumentException("The algorithm version is invalid.");
            }

            Integer memorySize = null;
            Integer iterations = null;
            Integer parallelism = null;
            // Keys may appear in any order. Unknown keys are ignored, and if a key repeats, the
            // last value wins.
            String[] params = parts[2].split(PARAMETERS_SEPARATOR);
            for (int i = 0; i < params.length; i++) {
                int index = params[i].indexOf('=');
                // Rejects both an entry with no "=" (-1) and one with an empty key (0).
                if (index <= 0) {
                    throw new IllegalArgumentException("The parameter format is invalid");
                }
                String key = params[i].substring(0, index);
                String value = params[i].substring(index + 1);
                if (key.equals(PARAMETER_NAME_MEMORY_SIZE)) {
                    try {
                        memorySize = Integer.parseInt(value);
                    } catch(NumberFormatException e) {
                        throw new IllegalArgumentException("The memory size parameter is invalid.");
                    }
                } else if (key.equals(PARAMETER_NAME_ITERATIONS)) {
                    try {
                        iterations = Integer.parseInt(value);
                    } catch(NumberFormatException e) {
                        throw new IllegalArgumentException("The iterations parameter is invalid.");
                    }
                } else if (key.equals(PARAMETER_NAME_PARALLELISM)) {
                    try {
                        parallelism = Integer.parseInt(value);
                    } catch(NumberFormatException e) {
                        throw new IllegalArgumentException("The parallelism parameter is invalid.");
                    }
                }
            }

            // A null check is needed because the boxed Integers stay null when a key never
            // appears.
            if (memorySize == null || iterations == null || parallelism == null) {
                throw new IllegalArgumentException("The required parameter is missing.");
            }

            byte[] salt = base64Decode(parts[3]);
            if (salt == null) {
                throw new IllegalArgumentException("Failed to decode salt.");
            }
            byte[] hash = base64Decode(parts[4]);
            if (hash == null) {
                throw new IllegalArgumentException("Failed to decode hash.");
            }

            return new PHCString(id, version, memorySize, iterations, parallelism, salt, hash);
        }

        private static String base64Encode(byte[] target) {
            // The PHC format carries no "=" padding, so it is stripped here and restored in
            // base64Decode().
            return Base64.encode(target).replaceAll("=", "");
        }

        private static byte[] base64Decode(String encoded) {
            // Base64 decoding needs the content padded to a 4 character boundary,
            // but all "=" are removed in the PHC string format.
            if (encoded == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder(encoded);
            // Example: a 22-character salt gives modulus 2, so two "=" are appended. A
            // 43-character hash gives modulus 3, so one "=" is appended.
            final int modulus = builder.length() % 4;
            final int numberOfPaddingChars = 4 - modulus;
            // When the length is already a multiple of 4, nothing is appended. Without this guard,
            // the computed value of 4 would add a full block of padding.
            if (modulus != 0) {
                for (int i = 0; i < numberOfPaddingChars; i++) {
                    builder.append('=');
                }
            }
            try {
                // Any decoder exception becomes null, which parse() turns into
                // IllegalArgumentException.
                return Base64.decode(builder.toString());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public String toString() {
            // $<ID>$v=<V>$m=<M>,t=<T>,p=<P>$<S>$<H>
            StringBuilder result = new StringBuilder();
            // The layout must match what parse() splits on: five "$"-separated parts after a
            // leading "$", with the parameters separated by commas.
            result.append(SEPARATOR);
            result.append(TYPE_ARGON2ID);
            result.append(SEPARATOR);
            result.append("v=");
            result.append(Argon2Parameters.ARGON2_VERSION_13);
            result.append(SEPARATOR);
            result.append("m=");
            result.append(DEFAULT_MEMORY);
            result.append(PARAMETERS_SEPARATOR);
            result.append("t=");
            result.append(DEFAULT_ITERATIONS);
            result.append(PARAMETERS_SEPARATOR);
            result.append("p=");
            result.append(DEFAULT_PARALLELISM);
            result.append(SEPARATOR);
            result.append(base64Encode(salt));
            result.append(SEPARATOR);
            result.append(base64Encode(hash));
            return result.toString();
        }
    }
}

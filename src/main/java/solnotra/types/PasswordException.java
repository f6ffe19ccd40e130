/*
 * Checked exception whose toString always gives a fixed message saying the passwords within an
 * executable file do not match.
 */
package solnotra.types;

/**
 * PasswordException handles exceptions thrown from passwords
 */
public class PasswordException extends Exception {

    private static final long serialVersionUID = -1696826120286319289L;

    @Override
    public String toString() {
        return "Passwords do not match within executable file";
    }

}

package in.mellavo.common;

/**
 * Receives the contents of a file read with ReadFileAsync; "" when no copy of the file exists.
 */
public interface Consumer {
    void accept(String data);
}

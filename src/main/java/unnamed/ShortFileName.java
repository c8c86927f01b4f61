package unnamed;

/**
 * A short file name in 8.3 form, as built by ShortNameGenerator.
 */
public final class ShortFileName {
    private final String basis;
    private final String extension;

    public ShortFileName(String basis, String extension) {
        this.basis = basis;
        this.extension = extension;
    }

    /**
     * "BASIS.EXT", or just "BASIS" when the extension is empty.
     */
    public String asString() {
        return extension.isEmpty() ? basis : basis + "." + extension;
    }
}

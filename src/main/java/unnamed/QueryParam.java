package unnamed;

/**
 * Query parameter
 *
 */
public final class QueryParam {

    /**
     * Query parameter key
     */
    private final String key;

    /**
     * Query parameter value
     */
    private final String value;

    /**
     * Creates a query param
     *
     * @param key The key
     * @param value The value
     * @throws IllegalArgumentException
     */
    public QueryParam(String key, String value) {
        // The key must be non-empty. The value may be null and is read back as "".
        if (key == null || "".equals(key)) {
            throw new IllegalArgumentException("invalid key");
        }

        this.key = key;
        this.value = value;
    }

    /**
     * @return The key
     */
    public final String getKey() {
        if (key == null) {
            return "";
        }
        return key;
    }

    /**
     * <p>Get the string value of this query parameter</p>
     *
     * @return The value
     */
    public final String getValue() {
        if (value == null) {
            return "";
        }
        return value;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // With a null value the hash depends on the key alone, consistent with equals below.
        if (value == null) {
            return key.hashCode();
        }
        return key.hashCode() ^ value.hashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public final boolean equals(Object obj) {
        if (obj instanceof QueryParam) {
            QueryParam qp = (QueryParam) obj;
            // A null value equals only a null value, so that equals stays symmetric and equal
            // params have the same hash.
            if (value == null) {
                return key.equals(qp.key) && qp.value == null;
            }

            return key.equals(qp.key)
                    && value.equals(qp.value);
        }

        return false;
    }

    /**
     * <p>Computes the total length of an array of querry parameters</p>
     * 
     * @param params the parameters to get the total length of
     * @return the total length of the given parameters
     */
    public static int totalLength(QueryParam[] params) {
        // Null entries are skipped and separators are not counted: a=1 and bc=22 give 6.
        int sum = 0;
        for (int i = 0; i < params.length; i++) {
            if (params[i] == null) {
                continue;
            }

            sum += params[i].getKey().length();
            sum += params[i].getValue().length();
        }
        return sum;
    }

    /**
     * Entries must be non-null and are appended without URL encoding. {a=1, b=2} gives "a=1&b=2",
     * and an empty array gives an empty buffer.
     */
    public static StringBuffer toQueryString(QueryParam[] defaultParams) {
        final StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < defaultParams.length; i++) {
            buffer.append(defaultParams[i].getKey());
            buffer.append("=");
            buffer.append(defaultParams[i].getValue());
            if (i < defaultParams.length - 1) {
                buffer.append("&");
            }
        }
        return buffer;
    }
}

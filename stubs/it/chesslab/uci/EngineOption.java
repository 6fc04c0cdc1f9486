// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls.
package it.chesslab.uci;

/**
 * One option declared by the engine after {@code uci}:
 * {@code option name <name> type <type> [default <value>] [min <n>] [max <n>] [var <value>]...}.
 */
public class EngineOption {

    private final String name;
    private final Integer minValue;
    private final Integer maxValue;

    EngineOption(String line) {
        String[] tokens = line.trim().split("\\s+");
        StringBuilder nameText = new StringBuilder();
        Integer min = null;
        Integer max = null;
        String key = null;
        for (int i = 1; i < tokens.length; i++) {
            String token = tokens[i];
            if (token.equals("name") || token.equals("type") || token.equals("default") || token.equals("min")
                    || token.equals("max") || token.equals("var")) {
                key = token;
            } else if ("name".equals(key)) {
                nameText.append(nameText.length() == 0 ? "" : " ").append(token);
            } else if ("min".equals(key)) {
                min = Integer.valueOf(token);
            } else if ("max".equals(key)) {
                max = Integer.valueOf(token);
            }
        }
        this.name = nameText.toString();
        this.minValue = min;
        this.maxValue = max;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the lower bound of a spin option, null for other types
     */
    public Integer getMinValue() {
        return minValue;
    }

    /**
     * @return the upper bound of a spin option, null for other types
     */
    public Integer getMaxValue() {
        return maxValue;
    }

    @Override
    public String toString() {
        return name;
    }
}

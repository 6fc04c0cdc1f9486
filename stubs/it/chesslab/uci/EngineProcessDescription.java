// Stand-in for the outside library it.chesslab.uci (not served by any registry): only the members this project calls.
package it.chesslab.uci;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * How to launch one UCI engine (command, environment, working directory) and what to set on it:
 * the options sent with {@code setoption} at start and an optional node limit added to every {@code go}.
 */
public class EngineProcessDescription {

    private final String engineName;
    private final String[] commandArray;
    private final String[] environment;
    private final File workingDir;
    private final Map<String, String> options = new LinkedHashMap<>();
    private Long goCommandMaxNodes;
    private Properties properties;

    /**
     * @param environment {@code NAME=value} entries replacing the inherited environment, null to inherit it
     * @param workingDir null for the current directory
     */
    public EngineProcessDescription(String engineName, String[] commandArray, String[] environment, File workingDir) {
        this.engineName = engineName;
        this.commandArray = commandArray;
        this.environment = environment;
        this.workingDir = workingDir;
    }

    public String getEngineName() {
        return engineName;
    }

    public String[] getCommandArray() {
        return commandArray;
    }

    public String[] getEnvironment() {
        return environment;
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public Map<String, String> getOptions() {
        return options;
    }

    public String getOption(String name) {
        return options.get(name);
    }

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public Long getGoCommandMaxNodes() {
        return goCommandMaxNodes;
    }

    public void setGoCommandMaxNodes(Long goCommandMaxNodes) {
        this.goCommandMaxNodes = goCommandMaxNodes;
    }

    /**
     * @return extra properties of the engine definition, null if it has none
     */
    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}

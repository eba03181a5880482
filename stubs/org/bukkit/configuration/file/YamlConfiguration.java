// Stand-in for the Bukkit server API, which no registry serves.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML document held as nested maps, whose paths join the keys with dots. */
public class YamlConfiguration {
	private final Map<String, Object> root;
	private YamlConfiguration defaults;
	
	private YamlConfiguration(Map<String, Object> root) {
		this.root = root;
	}
	
	/** Reads a document, or starts an empty one when there is none. */
	public static YamlConfiguration load(InputStream in) {
		Map<String, Object> root = in == null ? null : new Yaml().load(in);
		return new YamlConfiguration(root == null ? new LinkedHashMap<>() : root);
	}
	
	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
		}
		return value;
	}
	
	public boolean contains(String path) {
		return get(path) != null;
	}
	
	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}
	
	public boolean getBoolean(String path) {
		// Defaults are not consulted here, unlike Bukkit, where a missing value falls back to the
		// default.
		return Boolean.TRUE.equals(get(path));
	}
	
	/** Makes the sections above the path where they are missing; a null value removes the whole section. */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<>());
		}
		section.compute(keys[keys.length - 1], (key, old) -> value);
	}
	
	public void setDefaults(YamlConfiguration defaults) {
		this.defaults = defaults;
	}
	
	public YamlConfiguration options() {
		return this;
	}
	
	/** With true, copies every default value that the document lacks into it. */
	public void copyDefaults(boolean copy) {
		if (copy) {
			copy(defaults.root, "");
		}
	}
	
	private void copy(Map<?, ?> from, String prefix) {
		for (Map.Entry<?, ?> entry : from.entrySet()) {
			String path = prefix + entry.getKey();
			if (entry.getValue() instanceof Map) {
				copy((Map<?, ?>) entry.getValue(), path + ".");
			} else if (!contains(path)) {
				set(path, entry.getValue());
			}
		}
	}
	
	public void save(File file) {
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file, StandardCharsets.UTF_8)) {
			new Yaml().dump(root, out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

// Stand-in for the jtpl template library (net.sf.jtpl.Template), which no package registry serves
// here. Written from what the app's callers need: blocks marked <!-- BEGIN: name --> ...
// <!-- END: name -->, variables {NAME}, assign(), parse("main.a.b") and out().
package net.sf.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern MARKER = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w.-]+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{([A-Z0-9_]+)\\}");

	/** A block: its parts are literal text (String) and nested blocks (Block), in order. */
	private static class Block {
		final String name;
		final List<Object> parts = new ArrayList<Object>();
		final StringBuilder output = new StringBuilder();

		Block(String name) {
			this.name = name;
		}
	}

	private final Block root = new Block("");
	private final Map<String, Block> blocks = new HashMap<String, Block>();
	private final Map<String, String> variables = new HashMap<String, String>();

	public Template(String source) {
		List<Block> stack = new ArrayList<Block>();
		List<String> paths = new ArrayList<String>();
		stack.add(root);
		paths.add("");
		Matcher m = MARKER.matcher(source);
		int pos = 0;
		while (m.find()) {
			Block current = stack.get(stack.size() - 1);
			if (current != root && m.start() > pos) {
				current.parts.add(source.substring(pos, m.start()));
			}
			pos = m.end();
			String name = m.group(2);
			if (m.group(1).equals("BEGIN")) {
				String parentPath = paths.get(paths.size() - 1);
				String path = parentPath.length() == 0 ? name : parentPath + "." + name;
				Block block = new Block(name);
				current.parts.add(block);
				if (!blocks.containsKey(path)) {
					blocks.put(path, block);
				}
				stack.add(block);
				paths.add(path);
			} else {
				// Close the innermost open block of that name (and any left open inside it);
				// an END that matches no open block is dropped.
				for (int i = stack.size() - 1; i > 0; i--) {
					if (stack.get(i).name.equals(name)) {
						while (stack.size() > i) {
							stack.remove(stack.size() - 1);
							paths.remove(paths.size() - 1);
						}
						break;
					}
				}
			}
		}
		// Blocks still open at the end of the text run to the end of it.
		Block current = stack.get(stack.size() - 1);
		if (current != root && pos < source.length()) {
			current.parts.add(source.substring(pos));
		}
	}

	public Template(Reader reader) throws IOException {
		this(readAll(reader));
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		try {
			int n;
			while ((n = reader.read(buffer)) != -1) {
				text.append(buffer, 0, n);
			}
		} finally {
			reader.close();
		}
		return text.toString();
	}

	/** Sets {NAME}; null prints as nothing. The value stays for every later parse. */
	public void assign(String name, String value) {
		variables.put(name, value == null ? "" : value);
	}

	/** Renders the block at the dotted path, appends it to its output and clears its children's. */
	public void parse(String blockPath) {
		Block block = blocks.get(blockPath);
		if (block == null) {
			throw new IllegalArgumentException("No block \"" + blockPath + "\" in the template");
		}
		StringBuilder text = new StringBuilder();
		for (Object part : block.parts) {
			if (part instanceof Block) {
				Block child = (Block) part;
				text.append(child.output);
				child.output.setLength(0);
			} else {
				substitute((String) part, text);
			}
		}
		block.output.append(text);
	}

	/** Output of the outermost block(s), normally just "main". */
	public String out() {
		StringBuilder text = new StringBuilder();
		for (Object part : root.parts) {
			text.append(((Block) part).output);
		}
		return text.toString();
	}

	private void substitute(String text, StringBuilder into) {
		Matcher m = VARIABLE.matcher(text);
		int pos = 0;
		while (m.find()) {
			into.append(text, pos, m.start());
			String value = variables.get(m.group(1));
			if (value != null) {
				into.append(value);
			}
			pos = m.end();
		}
		into.append(text, pos, text.length());
	}
}

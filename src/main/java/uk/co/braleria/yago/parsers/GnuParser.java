package uk.co.braleria.yago.parsers;

import java.util.ArrayList;
import java.util.List;

import uk.co.braleria.yago.Argument;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;

/**
 * parses a command line of options (one or two dashes before the option's name), their values
 * and arguments; the words left over after the arguments are the extra args.
 */
public class GnuParser {

	private final Option<?>[] options;
	private final Argument<?>[] arguments;
	private final List<Option<?>[]> bundles = new ArrayList<Option<?>[]>();
	private final List<String> extraArgs = new ArrayList<String>();

	public GnuParser(Option<?>[] options) {
		this(options, new Argument<?>[0]);
	}

	public GnuParser(Option<?>[] options, Argument<?>[] arguments) {
		this.options = options;
		this.arguments = arguments;
	}

	/** the options given must be given together, or not at all */
	public void createBundleOptionGroup(Option<?>[] bundle) {
		bundles.add(bundle);
	}

	public List<String> getExtraArgs() {
		return extraArgs;
	}

	public void parseOrDie(String program, String[] args) {
		parseOrDie(program, args, "");
	}

	/** parses args; on a mistake prints it with the usage and exits */
	public void parseOrDie(String program, String[] args, String description) {
		try {
			parse(args);
		} catch (InvalidArgException e) {
			System.err.println("ERROR: " + e.getMessage() + (e.getArgValue() == null ? "" : " (value was " + e.getArgValue() + ")"));
			System.err.println(getUsage(program + " [options]" + getArgumentNames(), description));
			System.exit(1);
		}
	}

	/** reads args into the options and arguments; throws on the first mistake found */
	public void parse(String[] args) throws InvalidArgException {
		for (Option<?> o : options) {
			o.reset();
		}
		for (Argument<?> a : arguments) {
			a.reset();
		}
		extraArgs.clear();
		int argumentIndex = 0;
		for (int i = 0; i < args.length; i++) {
			String word = args[i];
			if (word.startsWith("-") && word.length() > 1) {
				Option<?> o = findOption(word.startsWith("--") ? word.substring(2) : word.substring(1));
				if (o == null) {
					throw new InvalidArgException("unknown option " + word, word);
				}
				if (o.hasReader() && i + 1 >= args.length) {
					throw new InvalidArgException("missing value for option " + word, null);
				}
				o.read(o.hasReader() ? args[++i] : null);
			} else if (argumentIndex < arguments.length) {
				arguments[argumentIndex++].read(word);
			} else {
				extraArgs.add(word);
			}
		}
		for (Option<?> o : options) {
			if (o.isRequired() && !o.isSet()) {
				throw new InvalidArgException("missing required option " + o.getSwitches(), null);
			}
		}
		for (Argument<?> a : arguments) {
			if (a.isRequired() && !a.isSet()) {
				throw new InvalidArgException("missing required argument " + a.getName(), null);
			}
		}
		for (Option<?>[] bundle : bundles) {
			int given = 0;
			for (Option<?> o : bundle) {
				given += o.isSet() ? 1 : 0;
			}
			if (given > 0 && given < bundle.length) {
				throw new InvalidArgException("options must be given together: " + getSwitches(bundle), null);
			}
		}
	}

	private Option<?> findOption(String name) {
		for (Option<?> o : options) {
			if (o.isNamedBy(name)) {
				return o;
			}
		}
		return null;
	}

	private String getSwitches(Option<?>[] bundle) {
		List<String> l = new ArrayList<String>();
		for (Option<?> o : bundle) {
			l.add(o.getSwitches());
		}
		return l.toString();
	}

	private String getArgumentNames() {
		StringBuilder sb = new StringBuilder();
		for (Argument<?> a : arguments) {
			sb.append(a.isRequired() ? " " + a.getName() : " [" + a.getName() + "]");
		}
		return sb.toString();
	}

	/** every option with its value and description, the arguments, then the long description */
	public String getUsage(String commandLine, String longDescription) {
		StringBuilder sb = new StringBuilder("usage: " + commandLine + "\n");
		for (Option<?> o : options) {
			sb.append("  " + o.getSwitches() + (o.hasReader() ? " <value>" : "") + "\t"
					+ (o.isRequired() ? "(required) " : "") + o.getDescription() + "\n");
		}
		for (Argument<?> a : arguments) {
			sb.append("  " + a.getName() + "\t" + a.getDescription() + "\n");
		}
		return sb.append(longDescription).toString();
	}
}

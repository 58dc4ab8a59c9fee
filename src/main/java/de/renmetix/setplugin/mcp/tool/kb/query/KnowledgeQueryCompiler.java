/*
 * Turns a typed query into an FTS5 match expression in three passes over one token list. tokenize
 * splits the text into terms, operators, NEAR, parentheses and commas, folding term text and
 * recording each token's character offset. validateStructure walks the tokens once to reject
 * misplaced operators, commas and unbalanced parentheses. render then joins the token texts,
 * inserting AND between adjacent operands outside NEAR groups, and the two collectors derive word
 * lists from the same tokens. Every rejection is a KnowledgeQueryException carrying the offset of
 * the offending token, or -1 when no single offset applies.
 */
package de.renmetix.setplugin.mcp.tool.kb.query;

import de.renmetix.setplugin.mcp.tool.kb.knowledge.TextFolding;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Translates a compact, human typed full text query into FTS5 syntax. The
 * supported grammar is intentionally small:
 * <ul>
 *   <li>bare terms are searched as folded words;</li>
 *   <li>{@code "exact phrase"} is searched as a folded phrase;</li>
 *   <li>{@code "exact phrase"*} is a prefix match, for example {@code "wunder kind"*};</li>
 *   <li>bare terms containing {@code *} before their end, for example {@code *ienst*}, require substring matching;</li>
 *   <li>{@code AND}, {@code OR}, {@code NOT} and {@code NEAR(...)} are supported;</li>
 *   <li>explicit field filters and {@code ^} are rejected.</li>
 * </ul>
 * A prefix term must contain at least two letters or digits before the {@code *}.
 * The structure of the expression is validated locally so malformed expressions
 * become understandable tool errors.
 */
public final class KnowledgeQueryCompiler {

    /** Minimum letters or digits before the {@code *} of a prefix term. */
    public static final int MIN_PREFIX_LENGTH = 2;
    /** Minimum letters or digits in real substring wildcard terms. */
    public static final int MIN_SUBSTRING_LENGTH = 3;

    /**
     * Matched case-sensitively against whole barewords; any other casing of these words is
     * rejected in toBarewordToken rather than searched. NEAR is kept apart because it must be
     * followed by a parenthesis group instead of sitting between two operands.
     */
    private static final Set<String> BINARY_OPERATORS = Set.of("AND", "OR", "NOT");
    private static final String NEAR_OPERATOR = "NEAR";

    /**
     * Holds only static methods, so no instances are created.
     */
    private KnowledgeQueryCompiler() {
    }

    /**
     * Compiles a human query into an FTS5 expression.
     *
     * @param query raw user input
     * @return the FTS5 expression together with the extracted terms and substring patterns
     * @throws KnowledgeQueryException when the input cannot be interpreted reliably
     */
    public static CompiledQuery compile(String query) {
        // Null and whitespace-only input fail before tokenizing, with -1 because no single
        // character is at fault.
        if (query == null || query.isBlank()) {
            throw new KnowledgeQueryException("The query is empty.", -1);
        }
        List<Token> tokens = tokenize(query);
        validateStructure(tokens);
        // substringRequired is true if at least one bareword had a * before its last character;
        // containsOperators is set by any non-term token, so parentheses or commas alone also set
        // it.
        boolean substringRequired = tokens.stream().anyMatch(Token::requiresSubstringSearch);
        boolean operators = tokens.stream().anyMatch(token -> token.kind() != Kind.TERM);
        // collectTerms splits the FTS5 text of the terms into words, while
        // collectSubstringPatterns keeps what was typed; both read the same validated token list
        // as render.
        return new CompiledQuery(render(tokens), collectTerms(tokens),
                collectSubstringPatterns(tokens), substringRequired, operators);
    }

    /**
     * Scans left to right with one index; each reader returns the index just past what it
     * consumed, so no character is read twice and whitespace only separates tokens. Example:
     * NEAR(a b, 5) yields NEAR, (, a, b, comma, 5 and ).
     */
    private static List<Token> tokenize(String query) {
        List<Token> tokens = new ArrayList<>();
        int index = 0;
        while (index < query.length()) {
            char current = query.charAt(index);
            if (Character.isWhitespace(current)) {
                index++;
                continue;
            }
            if (current == '(') {
                tokens.add(new Token(Kind.OPEN_PAREN, "(", index, "", false));
                index++;
                continue;
            }
            if (current == ')') {
                tokens.add(new Token(Kind.CLOSE_PAREN, ")", index, "", false));
                index++;
                continue;
            }
            if (current == ',') {
                tokens.add(new Token(Kind.COMMA, ",", index, "", false));
                index++;
                continue;
            }
            // A quote always starts a phrase, even right after a bareword, because readBareword
            // stops at a quote: ab"c" becomes the two terms ab and c.
            if (current == '"') {
                index = readPhrase(query, index, tokens);
                continue;
            }
            // These checks only see a character that begins a token, and the offset reported is
            // that character's index.
            if (current == '{' || current == '}') {
                throw new KnowledgeQueryException("Field filters are not supported; matching always "
                        + "covers section headings and body text.", index);
            }
            if (current == '^') {
                throw new KnowledgeQueryException("The character ^ is not supported. Use terms, "
                        + "quoted phrases, AND, OR, NOT or NEAR.", index);
            }
            // Everything else, including *, starts a bareword, so leading wildcards reach
            // toBarewordToken.
            index = readBareword(query, index, tokens);
        }
        if (tokens.isEmpty()) {
            throw new KnowledgeQueryException("The query contains no search term.", -1);
        }
        return tokens;
    }

    /**
     * start is the index of the opening quote and reading begins after it. A doubled quote inside
     * the phrase stands for one literal quote; any other quote closes the phrase. Returns the
     * index after the closing quote, or after a * that directly follows it.
     */
    private static int readPhrase(String query, int start, List<Token> tokens) {
        StringBuilder phrase = new StringBuilder();
        int index = start + 1;
        while (index < query.length()) {
            char current = query.charAt(index);
            if (current == '"') {
                if (index + 1 < query.length() && query.charAt(index + 1) == '"') {
                    phrase.append('"');
                    index += 2;
                    continue;
                }
                index++;
                // Only a * right after the closing quote makes a prefix phrase; with a space
                // between, "ab" * becomes a phrase plus a separate * bareword, which fails as a
                // term of * only.
                boolean suffixWildcard = index < query.length() && query.charAt(index) == '*';
                if (suffixWildcard) {
                    index++;
                }
                // The stripped text must keep at least one non-space character. The token text is
                // the folded phrase, quoted, plus " *" for a prefix, so "wunder kind"* becomes
                // "wunder kind" * when folding leaves it unchanged; rawTerm keeps the unfolded
                // stripped text.
                String phraseText = phrase.toString().strip();
                if (phraseText.isEmpty()) {
                    throw new KnowledgeQueryException("The query contains an empty phrase.", start);
                }
                tokens.add(new Token(Kind.TERM,
                        quote(TextFolding.fold(phraseText)) + (suffixWildcard ? " *" : ""),
                        start, phraseText, false));
                return index;
            }
            phrase.append(current);
            index++;
        }
        // Reaching the end without a closing quote reports the offset of the opening quote.
        throw new KnowledgeQueryException("Unterminated phrase: a closing \" is missing.", start);
    }

    /**
     * Stops at whitespace, a parenthesis, a comma or a quote, so a,b splits into a, comma, b. At
     * least one character is always taken, since tokenize only calls this on a non-whitespace
     * character none of its earlier branches handled.
     */
    private static int readBareword(String query, int start, List<Token> tokens) {
        int index = start;
        StringBuilder word = new StringBuilder();
        while (index < query.length()) {
            char current = query.charAt(index);
            if (Character.isWhitespace(current) || current == '(' || current == ')'
                    || current == ',' || current == '"') {
                break;
            }
            word.append(current);
            index++;
        }
        tokens.add(toBarewordToken(word.toString(), start));
        return index;
    }

    /**
     * After the operator checks, a trailing * is split off first and any * left in the core marks
     * a substring term. Examples: ab* gives the prefix term ab*; a* fails the prefix minimum;
     * *ienst* gives core *ienst, raw term ienst and a substring token; * and ** both fail as *
     * only.
     */
    private static Token toBarewordToken(String bareword, int position) {
        if (BINARY_OPERATORS.contains(bareword)) {
            return new Token(Kind.OPERATOR, bareword, position, "", false);
        }
        if (NEAR_OPERATOR.equals(bareword)) {
            return new Token(Kind.NEAR, bareword, position, "", false);
        }
        String uppercase = bareword.toUpperCase(Locale.ROOT);
        if (BINARY_OPERATORS.contains(uppercase) || NEAR_OPERATOR.equals(uppercase)) {
            throw new KnowledgeQueryException("Operators must be uppercase: AND, OR, NOT, NEAR. "
                    + "To search for the word itself, quote it as \"" + bareword + "\".", position);
        }
        boolean trailingWildcard = bareword.endsWith("*");
        String core = trailingWildcard ? bareword.substring(0, bareword.length() - 1) : bareword;
        boolean substringWildcard = core.indexOf('*') >= 0;
        String rawTerm = core.replace("*", "");
        if (rawTerm.isEmpty()) {
            throw new KnowledgeQueryException("A term consists of * only.", position);
        }
        // Punctuation is not counted, so x-* has one letter and fails the prefix minimum, and --
        // fails with none.
        int alphanumeric = countLettersAndDigits(rawTerm);
        if (alphanumeric == 0) {
            throw new KnowledgeQueryException("The term contains no letters or digits.", position);
        }
        if (trailingWildcard && !substringWildcard && alphanumeric < MIN_PREFIX_LENGTH) {
            throw new KnowledgeQueryException("Prefix terms need at least "
                    + MIN_PREFIX_LENGTH + " characters before the *.", position);
        }
        // A substring term is searched in FTS5 as the folded term with every * removed and no
        // wildcard, and is flagged for substring search; rawTerm keeps the stars, so *ienst*
        // searches ienst and records *ienst*.
        if (substringWildcard) {
            String folded = TextFolding.fold(rawTerm);
            String literal = isSimpleWord(folded) ? folded : quote(folded);
            return new Token(Kind.TERM, literal, position, core + (trailingWildcard ? "*" : ""), true);
        }
        // Words that are not simple are quoted so FTS5 does not read their punctuation as query
        // syntax, and a prefix on a quoted word takes the separate " *" form, for example "a-b" *
        // for a-b* when folding keeps the hyphen.
        String folded = TextFolding.fold(core);
        String literal = isSimpleWord(folded) ? folded : quote(folded);
        if (trailingWildcard) {
            literal = literal + (isSimpleWord(folded) ? "*" : " *");
        }
        return new Token(Kind.TERM, literal, position, core + (trailingWildcard ? "*" : ""), false);
    }

    /**
     * Checks each token against the one before it in a single pass, keeping hasOperand and a stack
     * of open parentheses. An operator may not start the query or a group, nor follow another
     * operator or NEAR, so NOT a, (AND a) and a OR AND b all fail at the operator.
     */
    private static void validateStructure(List<Token> tokens) {
        // One entry per open parenthesis still open: true when it directly follows NEAR.
        Deque<Boolean> nearGroups = new ArrayDeque<>();
        boolean hasOperand = false;
        Token previous = null;
        for (Token token : tokens) {
            switch (token.kind()) {
                case TERM -> {
                    requireOperandPositionAllowed(previous, token);
                    hasOperand = true;
                }
                case OPERATOR -> {
                    if (previous == null || previous.kind() == Kind.OPEN_PAREN) {
                        throw new KnowledgeQueryException("A term is missing before " + token.text()
                                + ". NOT requires a positive expression on its left.", token.position());
                    }
                    if (previous.kind() == Kind.OPERATOR || previous.kind() == Kind.NEAR) {
                        throw new KnowledgeQueryException("Two operators follow each other directly: "
                                + previous.text() + " " + token.text() + ".", token.position());
                    }
                }
                case NEAR -> requireOperandPositionAllowed(previous, token);
                case OPEN_PAREN -> {
                    requireOperandPositionAllowed(previous, token);
                    // Each opening parenthesis records whether it directly follows NEAR, so commas
                    // are accepted only at that level: in NEAR(a (b, c)) the comma lies in the
                    // inner group and fails.
                    nearGroups.push(previous != null && previous.kind() == Kind.NEAR);
                }
                case CLOSE_PAREN -> {
                    if (nearGroups.isEmpty()) {
                        throw new KnowledgeQueryException("A closing parenthesis has no matching "
                                + "opening parenthesis.", token.position());
                    }
                    // previous is non-null here, because an open group means an opening parenthesis
                    // was already seen.
                    if (previous.kind() == Kind.OPEN_PAREN) {
                        throw new KnowledgeQueryException("The query contains an empty pair of "
                                + "parentheses.", token.position());
                    }
                    if (previous.kind() == Kind.OPERATOR || previous.kind() == Kind.NEAR) {
                        throw new KnowledgeQueryException("A term is missing after "
                                + previous.text() + ".", token.position());
                    }
                    // Popped only after the checks above, so the stack top stays the group being
                    // closed while it is validated.
                    nearGroups.pop();
                }
                case COMMA -> {
                    // peek reads the innermost open group; a comma directly after an operator or
                    // NEAR leaves that operand incomplete, as in NEAR(a OR, 5).
                    if (nearGroups.isEmpty() || !nearGroups.peek()) {
                        throw new KnowledgeQueryException("Commas are only allowed inside NEAR(...).",
                                token.position());
                    }
                    if (previous.kind() == Kind.OPERATOR || previous.kind() == Kind.NEAR) {
                        throw new KnowledgeQueryException("A term is missing after "
                                + previous.text() + ".", token.position());
                    }
                }
                // Every current Kind has its own case, so this only fires for a Kind added without
                // a case.
                default -> throw new IllegalStateException("Unbekannter Tokentyp: " + token.kind());
            }
            previous = token;
        }
        // After the loop: an unclosed group reports -1, a trailing operator or NEAR reports its
        // own offset, so a AND fails here, and a list without any term fails last.
        if (!nearGroups.isEmpty()) {
            throw new KnowledgeQueryException("An opening parenthesis is never closed.", -1);
        }
        if (previous != null && (previous.kind() == Kind.OPERATOR || previous.kind() == Kind.NEAR)) {
            throw new KnowledgeQueryException("The query ends with " + previous.text() + ".",
                    previous.position());
        }
        if (!hasOperand) {
            throw new KnowledgeQueryException("The query contains no search term.", -1);
        }
    }

    /**
     * Called before every term, NEAR and opening parenthesis: only an opening parenthesis may
     * follow NEAR, so NEAR a and NEAR NEAR fail at the second token.
     */
    private static void requireOperandPositionAllowed(Token previous, Token token) {
        if (previous != null && previous.kind() == Kind.NEAR && token.kind() != Kind.OPEN_PAREN) {
            throw new KnowledgeQueryException(
                    "NEAR must be followed by parentheses, for example NEAR(\"a\" \"b\", 5).",
                    token.position());
        }
    }

    /**
     * Takes the rawTerm of every term token, phrases included, unfolded and in query order,
     * keeping duplicates.
     */
    private static List<String> collectSubstringPatterns(List<Token> tokens) {
        List<String> patterns = new ArrayList<>();
        for (Token token : tokens) {
            if (token.kind() == Kind.TERM && !token.rawTerm().isBlank()) {
                patterns.add(token.rawTerm());
            }
        }
        return List.copyOf(patterns);
    }

    /**
     * Removes quotes and stars from each term's FTS5 text and splits the rest into runs of letters
     * and digits, so the words are folded. Example: "wunder kind" * gives wunder and kind; the
     * empty piece before a leading separator is dropped by the blank check.
     */
    private static List<String> collectTerms(List<Token> tokens) {
        List<String> result = new ArrayList<>();
        for (Token token : tokens) {
            if (token.kind() != Kind.TERM) {
                continue;
            }
            String stripped = token.text().replace("\"\"", " ").replace('"', ' ').replace('*', ' ');
            for (String part : stripped.split("[^\\p{L}\\p{N}]+")) {
                if (!part.isBlank()) {
                    result.add(part);
                }
            }
        }
        return List.copyOf(result);
    }

    /**
     * Inserts no space after ( or NEAR and none before ) or a comma, so NEAR(a b, 5) renders
     * unchanged. nearGroups mirrors the stack in validateStructure to tell whether the innermost
     * group is a NEAR group.
     */
    private static String render(List<Token> tokens) {
        StringBuilder expression = new StringBuilder();
        Deque<Boolean> nearGroups = new ArrayDeque<>();
        Token previous = null;
        for (Token token : tokens) {
            boolean space = previous != null
                    && previous.kind() != Kind.OPEN_PAREN && previous.kind() != Kind.NEAR
                    && token.kind() != Kind.CLOSE_PAREN && token.kind() != Kind.COMMA;
            if (space) {
                expression.append(' ');
            }
            // Adjacent operands are joined with an explicit AND, except directly
            // inside a NEAR(...) group, where they stay separated by spaces only.
            if (space && !Boolean.TRUE.equals(nearGroups.peek())
                    && isOperandEnd(previous) && isOperandStart(token)) {
                // For example (a b) c renders as (a AND b) AND c, while a NOT b gets no AND
                // because an operator sits between the terms.
                expression.append("AND ");
            }
            if (token.kind() == Kind.OPEN_PAREN) {
                nearGroups.push(previous != null && previous.kind() == Kind.NEAR);
            } else if (token.kind() == Kind.CLOSE_PAREN && !nearGroups.isEmpty()) {
                nearGroups.pop();
            }
            expression.append(token.text());
            previous = token;
        }
        return expression.toString();
    }

    /**
     * A term or a closed group ends an operand; any pair of an operand end followed by an operand
     * start needs an AND in render.
     */
    private static boolean isOperandEnd(Token token) {
        return token.kind() == Kind.TERM || token.kind() == Kind.CLOSE_PAREN;
    }

    private static boolean isOperandStart(Token token) {
        return token.kind() == Kind.TERM || token.kind() == Kind.OPEN_PAREN || token.kind() == Kind.NEAR;
    }

    /**
     * Only letters, digits and underscore are left unquoted; any other character makes the callers
     * quote the text.
     */
    private static boolean isSimpleWord(String text) {
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (!Character.isLetterOrDigit(current) && current != '_') {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts UTF-16 chars with Character.isLetterOrDigit, the same measure both minimum checks in
     * toBarewordToken use.
     */
    private static int countLettersAndDigits(String text) {
        int count = 0;
        for (int index = 0; index < text.length(); index++) {
            if (Character.isLetterOrDigit(text.charAt(index))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Wraps the value in double quotes and doubles each inner quote, the FTS5 string escape, so
     * a"b becomes "a""b".
     */
    private static String quote(String value) {
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }

    private enum Kind {
        TERM, OPERATOR, NEAR, OPEN_PAREN, CLOSE_PAREN, COMMA
    }

    /**
     * text is the fragment render emits, position the index of the token's first character in the
     * query, and rawTerm the unfolded typed term, empty for operators and punctuation.
     */
    private record Token(Kind kind, String text, int position,
                         String rawTerm, boolean requiresSubstringSearch) {
    }

    /**
     * Result of the compilation. {@code terms} are the individual words of all
     * search terms; {@code substringPatterns} are the raw search terms as typed.
     */
    public record CompiledQuery(String expression, List<String> terms,
                                List<String> substringPatterns,
                                boolean substringRequired, boolean containsOperators) {
    }
}

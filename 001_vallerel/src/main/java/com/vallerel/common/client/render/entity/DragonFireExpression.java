/*
 * Parses an expression string into a tree of lambdas, which are evaluated against a Context
 * holding emitter age, particle age, lifetime and four random values. The parser works by
 * recursive descent and strips all whitespace first. From loosest to tightest binding, it handles
 * the ?: conditional, one < or > comparison, + and -, * and /, unary signs, then parentheses,
 * numbers, variables and function calls. Parsing happens once, and each call to at then only walks
 * the closures.
 */
package com.vallerel.common.client.render.entity;

import java.util.ArrayList;
import java.util.List;

interface DragonFireExpression {
    /**
     * Constant 0, used where an optional component is absent.
     */
    DragonFireExpression ZERO = context -> 0.0;

    double at(Context context);

    static DragonFireExpression parse(String source) {
        Parser parser = new Parser(source);
        DragonFireExpression result = parser.conditional();
        // Rejects trailing text: "1)" parses as 1 and stops at ")", leaving index 1 against length
        // 2.
        if (parser.index != parser.text.length()) {
            throw parser.error();
        }
        return result;
    }

    record Context(
            double emitterAge,
            double age,
            double lifetime,
            double r1,
            double r2,
            double r3,
            double r4) {
        /**
         * Keeps the emitter age and the four randoms, and swaps in a particle's own age and
         * lifetime.
         */
        Context particle(double nextAge, double nextLifetime) {
            return new Context(emitterAge, nextAge, nextLifetime, r1, r2, r3, r4);
        }
    }

    final class Parser {
        private final String text;
        private int index;

        Parser(String source) {
            // Whitespace is removed before parsing, so "1 + 2" becomes "1+2" and error positions
            // count characters in the stripped text.
            this.text = source.replaceAll("\\s+", "");
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException(
                    "Unsupported authored fire expression at " + index + ": " + text);
        }

        /**
         * Advances only on a match, so failed alternatives consume nothing.
         */
        private boolean take(String token) {
            if (!text.startsWith(token, index)) {
                return false;
            }
            index += token.length();
            return true;
        }

        private void require(String token) {
            if (!take(token)) {
                throw error();
            }
        }

        /**
         * Both branches recurse here, so chains group to the right: "a?b:c?d:e" means a?b:(c?d:e).
         * Any nonzero condition counts as true.
         */
        private DragonFireExpression conditional() {
            DragonFireExpression condition = comparison();
            if (!take("?")) {
                return condition;
            }
            DragonFireExpression yes = conditional();
            require(":");
            DragonFireExpression no = conditional();
            return context -> condition.at(context) != 0.0 ? yes.at(context) : no.at(context);
        }

        /**
         * Only one comparison is taken, giving 1.0 or 0.0; in "a<b<c" the second "<c" is left over
         * and fails later.
         */
        private DragonFireExpression comparison() {
            DragonFireExpression left = sum();
            if (take("<")) {
                DragonFireExpression right = sum();
                return context -> left.at(context) < right.at(context) ? 1.0 : 0.0;
            }
            if (take(">")) {
                DragonFireExpression right = sum();
                return context -> left.at(context) > right.at(context) ? 1.0 : 0.0;
            }
            return left;
        }

        /**
         * Folds to the left: "5-2-1" becomes (5-2)-1 = 2.
         */
        private DragonFireExpression sum() {
            DragonFireExpression result = product();
            while (index < text.length()) {
                DragonFireExpression left = result;
                if (take("+")) {
                    DragonFireExpression right = product();
                    result = context -> left.at(context) + right.at(context);
                } else if (take("-")) {
                    DragonFireExpression right = product();
                    result = context -> left.at(context) - right.at(context);
                } else {
                    return result;
                }
            }
            return result;
        }

        private DragonFireExpression product() {
            DragonFireExpression result = atom();
            while (index < text.length()) {
                DragonFireExpression left = result;
                if (take("*")) {
                    DragonFireExpression right = atom();
                    result = context -> left.at(context) * right.at(context);
                } else if (take("/")) {
                    DragonFireExpression right = atom();
                    // Division follows double rules, so dividing by zero gives infinity or NaN
                    // rather than throwing.
                    result = context -> left.at(context) / right.at(context);
                } else {
                    return result;
                }
            }
            return result;
        }

        /**
         * Signs bind tighter than * and /, and repeated signs nest: "--2" is 2.
         */
        private DragonFireExpression atom() {
            if (take("-")) {
                DragonFireExpression value = atom();
                return context -> -value.at(context);
            }
            if (take("+")) {
                return atom();
            }
            if (take("(")) {
                DragonFireExpression value = conditional();
                require(")");
                return value;
            }
            int start = index;
            // A number is any run of digits and dots, with no exponent; text such as "1.2.3"
            // reaches Double.parseDouble and throws NumberFormatException.
            while (index < text.length()
                    && (Character.isDigit(text.charAt(index)) || text.charAt(index) == '.')) {
                index++;
            }
            if (index > start) {
                double value = Double.parseDouble(text.substring(start, index));
                return context -> value;
            }
            // Numbers are tried first, so a name here starts with a letter, dot or underscore; if
            // nothing matches, the name is empty and the "(" check below fails.
            while (index < text.length()
                    && (Character.isLetterOrDigit(text.charAt(index))
                    || "._".indexOf(text.charAt(index)) >= 0)) {
                index++;
            }
            String name = text.substring(start, index);
            if (name.startsWith("variable.")) {
                return switch (name) {
                    case "variable.emitter_age" -> Context::emitterAge;
                    case "variable.particle_age" -> Context::age;
                    case "variable.particle_lifetime" -> Context::lifetime;
                    case "variable.particle_random_1" -> Context::r1;
                    case "variable.particle_random_2" -> Context::r2;
                    case "variable.particle_random_3" -> Context::r3;
                    case "variable.particle_random_4" -> Context::r4;
                    // Any other "variable." name is rejected rather than read as zero.
                    default -> throw error();
                };
            }
            // Any other name must be a call with at least one argument, so "math.sin()" fails
            // because ")" cannot start an argument.
            require("(");
            List<DragonFireExpression> arguments = new ArrayList<>();
            do {
                arguments.add(conditional());
            } while (take(","));
            require(")");
            return switch (name) {
                case "math.sin" -> {
                    arity(arguments, 1);
                    // The sine and cosine functions take degrees, so math.sin(90) is 1.
                    yield context -> Math.sin(Math.toRadians(arguments.getFirst().at(context)));
                }
                case "math.cos" -> {
                    arity(arguments, 1);
                    yield context -> Math.cos(Math.toRadians(arguments.getFirst().at(context)));
                }
                case "math.min" -> {
                    arity(arguments, 2);
                    yield context -> Math.min(arguments.get(0).at(context), arguments.get(1).at(context));
                }
                case "math.clamp" -> {
                    arity(arguments, 3);
                    // Math.clamp takes value, min and max, and throws at evaluation time if min
                    // exceeds max.
                    yield context -> Math.clamp(
                            arguments.get(0).at(context),
                            arguments.get(1).at(context),
                            arguments.get(2).at(context));
                }
                default -> throw error();
            };
        }

        /**
         * A wrong argument count fails at parse time, not when the expression is evaluated.
         */
        private void arity(List<DragonFireExpression> values, int required) {
            if (values.size() != required) {
                throw error();
            }
        }
    }
}

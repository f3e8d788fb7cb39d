/*
 * Parses expression strings and evaluates them against one fixed particle Context. The cases cover
 * operator precedence and left grouping, variable and math function lookups, and right-nested
 * conditionals. Bad input must fail when it is parsed, before any evaluation.
 */
package com.vallerel.common.client.render.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** The expressions in the authored fire particle data. */
class DragonFireExpressionTest {
    /**
     * The assertions below read emitter_age as 2.0, particle_age as 0.5, particle_lifetime as 1.5,
     * particle_random_1 as 0.25 and particle_random_3 as 0.75.
     */
    private static final DragonFireExpression.Context PARTICLE = new DragonFireExpression.Context(2.0, 0.5, 1.5, 0.25, 0.5, 0.75, 1.0);

    private static double eval(String source) {
        return DragonFireExpression.parse(source).at(PARTICLE);
    }

    @Test
    void arithmeticFollowsPrecedenceAndReadsParticleVariables() {
        // 8 - 3 - 2 gives 3 only when subtraction groups to the left, as (8 - 3) - 2. Grouping to
        // the right would give 7.
        assertEquals(3.0, eval("8 - 3 - 2"));
        assertEquals(-6.0, eval("-2*3"));
        assertEquals(14.0, eval("2 + 3 * 4"));
        assertEquals(20.0, eval("(2 + 3) * 4"));
        assertEquals(0.5 / 1.5, eval("variable.particle_age / variable.particle_lifetime"), 1.0E-12);
        assertEquals(2.25, eval("variable.emitter_age + variable.particle_random_1"));
        // math.sin takes degrees: sin of 90 is 1, where 90 radians would give about 0.894.
        assertEquals(1.0, eval("math.sin(90)"), 1.0E-12);
        assertEquals(0.75, eval("math.min(variable.particle_random_3, 1)"));
        assertEquals(1.0, eval("math.clamp(5, 0, 1)"));
        // particle(0.5, 9.0) yields a Context with new particle values, and particle_age then
        // reads 0.5 from it.
        assertEquals(0.5, DragonFireExpression.parse("variable.particle_age").at(PARTICLE.particle(0.5, 9.0)));
    }

    @Test
    void conditionsNestToTheRight() {
        assertEquals(10.0, eval("variable.particle_age < 1 ? 10 : 20"));
        assertEquals(30.0, eval("variable.particle_age > 1 ? 10 : variable.emitter_age > 3 ? 20 : 30"));
    }

    @Test
    void unknownNamesWrongArityAndTrailingTextAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> DragonFireExpression.parse("variable.particle_size"));
        assertThrows(IllegalArgumentException.class, () -> DragonFireExpression.parse("math.min(1)"));
        assertThrows(IllegalArgumentException.class, () -> DragonFireExpression.parse("math.tan(1)"));
        // Comparisons do not chain, so 1 < 2 < 3 is refused. A missing closing bracket, query
        // names, unknown variables or functions, and the wrong argument count all fail at parse.
        assertThrows(IllegalArgumentException.class, () -> DragonFireExpression.parse("1 < 2 < 3"));
        assertThrows(IllegalArgumentException.class, () -> DragonFireExpression.parse("(1 + 2"));
        assertThrows(IllegalArgumentException.class, () -> DragonFireExpression.parse("query.speed"));
    }
}

/*
 * Ranks the solving steps, pairing each with a flag for advanced steps and the hint technique it
 * uses.
 */
package sudoku

import puzzle.HintFinder

enum class LogicStep(
	val number: Int,
	val advanced: Boolean,
    val technique: HintFinder.Technique) {

	/**
	 * number equals the ordinal minus one, running from -1 here to 21 for Z. Only the five steps
	 * up to A_3 are not advanced.
	 */
	A_m1(-1, false, HintFinder.Technique.FILL_LAST_ONE),
	A_00(0, false, HintFinder.Technique.CRBE),

	/**
	 * Techniques repeat across entries: CRBE covers four of them, XY_WING covers M_1 and N_1, and
	 * UNEXPECTED covers P_1 and Z.
	 */
	A_1(1, false, HintFinder.Technique.CRBE),
	A_2(2, false, HintFinder.Technique.CRBE),
	A_3(3, false, HintFinder.Technique.CRBE),

	B_1(4, true, HintFinder.Technique.NAKED_SINGLE),
	B_2(5, true, HintFinder.Technique.NAKED_SINGLE),

	C_1(6, true, HintFinder.Technique.HIDDEN_SINGLE),
	C_2(7, true, HintFinder.Technique.HIDDEN_SINGLE),

	D_1(8, true, HintFinder.Technique.NAKED_PAIR),
	E_1(9, true, HintFinder.Technique.HIDDEN_PAIR),
    F_1(10, true, HintFinder.Technique.CCM),
    G_1(11, true, HintFinder.Technique.NAKED_TRIPLE),

    H_1(12, true, HintFinder.Technique.HIDDEN_TRIPLE),
    I_1(13, true, HintFinder.Technique.NAKED_QUAD),

    J_1(14, true, HintFinder.Technique.HIDDEN_QUAD),
    K_1(15, true, HintFinder.Technique.X_WING),
    L_1(16, true, HintFinder.Technique.SWORD_FISH),

    M_1(17, true, HintFinder.Technique.XY_WING),
    N_1(18, true, HintFinder.Technique.XY_WING),
    O_1(19, true, HintFinder.Technique.JERRY_FISH),
    P_1(20, true, HintFinder.Technique.UNEXPECTED),

    Z(21, true, HintFinder.Technique.UNEXPECTED);

    companion object
}

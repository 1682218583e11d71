package qm_m.qm_a.qm_a.qm_b.qm_k;

/**
 * A plain stand-in for an outside engine's class, kept under its hidden name; nothing calls any
 * member of it, so it has none.
 */
public class OooO0O0 {
}

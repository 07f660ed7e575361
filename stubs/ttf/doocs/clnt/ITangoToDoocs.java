/*
 * Stand-in for the control-system client library, written for this project from its callers.
 * Not the real library: a small in-process replacement, see DoocsStore.
 */
package ttf.doocs.clnt;

/**
 * The bridge that carries one address of a Tango-served facility to a Tango attribute or command
 * (dorsavel.jdoocs.TangoToDoocs, made by EqCall through its constructor (EqAdr, ENSinfo, EqData)).
 */
public interface ITangoToDoocs {
    void set_model(EqData dataIn, EqData dataOut, float rate, EqCallback callBack, Object userData);

    void remove_model();

    void get_value(EqData dataIn, EqData dataOut);

    void set_value(EqData dataIn, EqData dataOut);
}

/*
 * Passes each Niagara component operation straight to the component DAO, with no checks, mapping
 * or state of its own. The ping, force-poll and formula-test methods have package access, so only
 * classes in the svc package can call them.
 */
package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.data.NiagaraComponentDao;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class NiagaraComponentService {

    private final NiagaraComponentDao niagaraComponentDao;

    public void createNiagaraComponent(NiagaraComponentDto niagaraComponentDto) {
        niagaraComponentDao.createComponent(niagaraComponentDto);
    }

    public void updateNiagaraComponent(NiagaraComponentDto niagaraComponentDto) {
        niagaraComponentDao.updateComponent(niagaraComponentDto);
    }

    public void patchNiagaraComponents(List<NiagaraComponentDto> niagaraComponentDtoList) {
        // Wraps the whole list in one NiagaraComponentDtos so the patch reaches the DAO as a
        // single call, not one call per component.
        niagaraComponentDao.patchComponents(new NiagaraComponentDtos(niagaraComponentDtoList));
    }

    public void deleteNiagaraComponent(String uuid) {
        niagaraComponentDao.deleteComponent(uuid);
    }

    void pingNetworkedComponent(String uuid) {
        niagaraComponentDao.pingNetworkedComponent(uuid);
    }

    void forcePollNetworkedComponent(String uuid) {
        niagaraComponentDao.forcePollNetworkedComponent(uuid);
    }

    FormulaTestResultDto testComponentFormula(String id, String pointId,
                                              String testFormula, String formulaType,
                                              int precision) {
        // Every argument, precision included, is passed on unchanged, and the result comes wholly
        // from the DAO.
        return niagaraComponentDao.testComponentFormula(id, pointId, testFormula,
                formulaType, precision);

    }

    public NiagaraComponentDto optimizePolling(String id, NiagaraComponentDto niagaraComponentDto) {
        // Returns the DTO the DAO gives back, not the one passed in.
        return niagaraComponentDao.optimizePolling(id,niagaraComponentDto);

    }
}

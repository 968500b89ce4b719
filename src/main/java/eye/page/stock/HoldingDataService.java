/*
 * Overrides delete to show a message asking the user to request account deletion by email.
 */
package eye.page.stock;

import eye.vodel.page.Env;

public class HoldingDataService extends EditorDataService {

    @Override
    public void delete() {
        Env.getRenderingService()
           .report("Currently, you must email support at "
                   + "support@company.example to delete an account");
    }

}

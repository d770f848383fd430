// The Python generator for the block editor's Rhino runtime: Blockly.Python.workspaceToCode takes
// the workspace's blocks as JSON ([{type, fields}], top to bottom) and joins the code that the
// generator function of each block's type returns for it.
var Blockly = Blockly || {};
Blockly.Python = {
  quote_: function (text) {
    return "'" + String(text).replace(/\\/g, '\\\\').replace(/'/g, "\\'").replace(/\n/g, '\\n') + "'";
  },
  workspaceToCode: function (json) {
    var blocks = JSON.parse(json);
    var code = '';
    for (var i = 0; i < blocks.length; i++) {
      var generator = this[blocks[i].type];
      if (typeof generator !== 'function') {
        throw new Error('No Python generator for block ' + blocks[i].type);
      }
      code += generator.call(this, {
        type: blocks[i].type,
        fields: blocks[i].fields,
        getFieldValue: function (name) { return this.fields[name]; }
      });
    }
    return code;
  }
};

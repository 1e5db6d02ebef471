var log = [];
function out( n ) { this.n = n; }
out.print = function( x ) { log.push( x ); };
out.prototype.add = function( x ) { return this.n += x; };
